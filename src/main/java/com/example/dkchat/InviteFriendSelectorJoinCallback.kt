/*
 * Receives the outcome of the group invite made with the chosen user ids. Errors are logged and
 * shown, falling back to a fixed message when the SDK gives none. On success, the toast counts the
 * selected ids rather than parsing the returned data, and the member list is reloaded through the
 * activity.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase

class InviteFriendSelectorJoinCallback(
    private val activity: ConversationSettingsActivity,
    private val selectedUserIds: Set<String>
) : OnBase<String> {
    /** 邀请入群失败：记录错误码与错误信息，并提示错误信息。 */
    override fun onError(code: Int, error: String?) {
        FileLogger.e(activity.TAG, "邀请入群失败: code=$code, error=$error")
        ToastUtils.showToast(activity, error ?: "邀请入群失败")
    }

    /** 邀请入群成功：提示人数，并刷新群成员列表。 */
    override fun onSuccess(data: String) {
        FileLogger.i(activity.TAG, "邀请入群成功: $data")
        ToastUtils.showToast(activity, "已邀请 ${selectedUserIds.size} 人")
        activity.getGroupMembersList()
    }

}
