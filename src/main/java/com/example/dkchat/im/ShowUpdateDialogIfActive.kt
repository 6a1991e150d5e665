/*
 * Opens the update dialog for the given version data, but only if the activity is not finishing.
 */
package com.example.dkchat.im

import android.app.Activity
import com.example.dkchat.network.CheckVersionData

/**
 * 显示更新对话框（如果 Activity 未 finishing）
 */
internal fun showUpdateDialogIfActive(activity: Activity, data: CheckVersionData) {
    if (!activity.isFinishing) {
        OpenIMInitializer.showUpdateDialog(activity, data)
    }
}
