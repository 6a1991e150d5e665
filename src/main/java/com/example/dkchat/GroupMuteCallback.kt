/*
 * Reports the outcome of toggling group-wide mute on the UI thread. Both paths show a toast and
 * re-enable switchGroupMute. On error the switch is first reverted to !checked, with the
 * activity's initializingGroupMute flag set to true before the change and back to false after it.
 */
package com.example.dkchat

import android.widget.Switch
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase

class GroupMuteCallback(
    private val activity: ConversationSettingsActivity,
    private val switchGroupMute: Switch,
    private val checked: Boolean
) : OnBase<String> {

    override fun onSuccess(data: String) {
        activity.runOnUiThread {
            ToastUtils.showToast(
                activity,
                if (checked) "已开启群禁言" else "已关闭群禁言"
            )
            switchGroupMute.isEnabled = true
        }
    }

    override fun onError(code: Int, error: String?) {
        activity.runOnUiThread {
            activity.initializingGroupMute = true
            switchGroupMute.isChecked = !checked
            activity.initializingGroupMute = false
            ToastUtils.showToast(activity, "设置群禁言失败")
            switchGroupMute.isEnabled = true
        }
    }
}
