/*
 * Completes a pin toggle once the SDK reports its outcome, on the UI thread. On failure it flips
 * the switch back to its previous state, with initializingPin set to true during the flip, and
 * shows a toast.
 */
package com.example.dkchat

import android.widget.Switch
import com.example.dkchat.utils.ToastUtils

/**
 * 设置置顶开关回调
 */
internal class PinSwitchCallback(
    private val activity: ConversationSettingsActivity,
    private val pinSwitch: Switch,
    private val pinned: Boolean
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        activity.runOnUiThread {
            if (!success) {
                // 失败时恢复开关状态
                activity.initializingPin = true
                pinSwitch.isChecked = !pinned
                activity.initializingPin = false
                ToastUtils.showToast(activity, "设置置顶失败")
            } else {
                ToastUtils.showToast(activity, if (pinned) "已置顶聊天" else "已取消置顶")
            }
            // The switch is re-enabled on both paths, whatever the outcome.
            pinSwitch.isEnabled = true
        }
    }
}
