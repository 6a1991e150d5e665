/*
 * Puts the given cache size text into tvCacheSize, or skips it when the fragment is detached or
 * the view is absent.
 */
package com.example.dkchat

import android.widget.TextView

/**
 * 更新缓存大小 UI
 */
fun updateCacheSizeUI(fragment: ProfileFragment, sizeStr: String) {
    if (fragment.isAdded) {
        fragment.rootView?.findViewById<TextView>(R.id.tvCacheSize)?.text = sizeStr
    }
}
