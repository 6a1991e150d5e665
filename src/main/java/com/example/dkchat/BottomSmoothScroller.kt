/*
 * Smooth scroller that finishes with the target item's bottom aligned to the list's bottom, at
 * density-scaled speed.
 */
package com.example.dkchat

import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller

class BottomSmoothScroller(activity: ChatActivity) : LinearSmoothScroller(activity) {

        /**
         * Returns milliseconds per pixel: at 480 dpi, 25/480 ≈ 0.052 ms, so 1000 pixels take about
         * 52 ms.
         */
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            // 控制滚动速度：数值越大越慢；你可以根据手感微调
            return 25f / displayMetrics.densityDpi
        }

        // 滚动到底部对齐
        override fun getVerticalSnapPreference(): Int = SNAP_TO_END
    }
