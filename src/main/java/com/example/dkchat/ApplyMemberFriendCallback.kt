/*
 * Handles the result of a request that changes whether group members may add each other as
 * friends. All work runs on the activity's UI thread. On success it writes newValue into
 * activity.groupInfo and shows a toast chosen by that value. On error it puts the switch back with
 * the activity's initializingApplyMemberFriend flag raised around the change.
 */
package com.example.dkchat

import android.widget.Switch
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase

class ApplyMemberFriendCallback(
    private val activity: ConversationSettingsActivity,
    private val switchApplyMemberFriend: Switch,
    private val checked: Boolean,
    private val newValue: Int
) : OnBase<String> {

    override fun onSuccess(data: String) {
        activity.runOnUiThread {
            try {
                // The setter is found by reflection first, and any throw falls back to writing the
                // field directly. A failure there is swallowed, and a null groupInfo makes both
                // paths do nothing.
                val setMethod = activity.groupInfo?.javaClass?.getMethod(
                    "setApplyMemberFriend",
                    Int::class.javaPrimitiveType
                )
                setMethod?.invoke(activity.groupInfo, newValue)
            } catch (_: Throwable) {
                try {
                    val field = activity.groupInfo?.javaClass?.getDeclaredField("applyMemberFriend")
                    field?.isAccessible = true
                    field?.set(activity.groupInfo, newValue)
                } catch (_: Throwable) {}
            }
            // A newValue of 0 selects the allowed message, and any other value selects the
            // forbidden one.
            val msg = if (newValue == 0) "已允许互相添加好友" else "已禁止互相添加好友"
            ToastUtils.showToast(activity, msg)
        }
    }

    override fun onError(code: Int, error: String?) {
        activity.runOnUiThread {
            activity.initializingApplyMemberFriend = true
            // checked is the state the user asked for, so !checked restores the prior position.
            switchApplyMemberFriend.isChecked = !checked
            activity.initializingApplyMemberFriend = false
            ToastUtils.showToast(activity, error ?: "设置失败: ${code}")
        }
    }
}
