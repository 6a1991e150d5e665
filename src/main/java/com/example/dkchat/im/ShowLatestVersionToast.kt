/*
 * Shows a toast telling the user the app is already the latest version.
 */
package com.example.dkchat.im

import android.app.Activity

/**
 * 显示"当前已是最新版本"Toast
 */
internal fun showLatestVersionToast(activity: Activity) {
    com.example.dkchat.utils.ToastUtils.showToast(activity, "当前已是最新版本")
}
