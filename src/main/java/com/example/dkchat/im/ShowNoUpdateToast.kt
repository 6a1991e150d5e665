/*
 * Shows a toast saying that no update is currently available.
 */
package com.example.dkchat.im

import android.app.Activity

/**
 * 显示"暂无更新"Toast
 */
internal fun showNoUpdateToast(activity: Activity) {
    com.example.dkchat.utils.ToastUtils.showToast(activity, "暂无更新")
}
