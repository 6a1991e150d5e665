/*
 * Shows the update dialog only if the tracked activity is alive, not finishing, a MainActivity and
 * showing its conversation fragment; otherwise nothing happens.
 */
package com.example.dkchat.im

import com.example.dkchat.MainActivity
import com.example.dkchat.network.CheckVersionData

/**
 * 显示更新对话框（如果会话页可见）
 */
internal fun showUpdateDialogIfVisible(data: CheckVersionData) {
    val activity = OpenIMInitializer.currentActivityRef?.get()
    if (activity != null &&
        !activity.isFinishing &&
        activity is MainActivity &&
        activity.isConversationFragmentVisible()
    ) {
        OpenIMInitializer.showUpdateDialog(activity, data)
    }
}
