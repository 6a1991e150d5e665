/*
 * Shows a toast with the exception's message when the update check throws.
 */
package com.example.dkchat.im

import android.app.Activity

/**
 * 显示检查更新异常 Toast
 */
internal fun showCheckUpdateErrorToast(activity: Activity, e: Exception) {
    com.example.dkchat.utils.ToastUtils.showToast(activity, "检查更新异常: ${e.message}")
}
