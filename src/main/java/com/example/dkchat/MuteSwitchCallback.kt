/*
 * Completes a mute toggle once the SDK reports its outcome, on the UI thread. On failure it flips
 * the switch back to its previous state, with initializingMute set to true during the flip, and
 * shows a toast.
 */
package com.example.dkchat

import android.widget.Switch
import com.example.dkchat.utils.ToastUtils

/**
 * 设置免打扰开关回调
 */
internal class MuteSwitchCallback(
    private val activity: ConversationSettingsActivity,
    private val muteSwitch: Switch,
    private val enabled: Boolean
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        activity.runOnUiThread {
            if (!success) {
                // 失败时恢复开关状态
                activity.initializingMute = true
                muteSwitch.isChecked = !enabled
                activity.initializingMute = false
                ToastUtils.showToast(activity, "设置免打扰失败")
            } else {
                ToastUtils.showToast(activity, if (enabled) "已开启免打扰" else "已关闭免打扰")
            }
            // The switch is re-enabled on both paths, whatever the outcome.
            muteSwitch.isEnabled = true
        }
    }
}
