/*
 * Shows the generic retry toast used by GroupSaveCoroutine's failure paths.
 */
package com.example.dkchat

import com.example.dkchat.utils.ToastUtils

internal class GroupSaveFailedToast(
    private val activity: ConversationSettingsActivity
) {
    fun show() {
        ToastUtils.showToast(activity, "操作失败，请重试")
    }
}
