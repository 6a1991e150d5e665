/*
 * Handles a mutual-friend check by ticking the row's CheckBox itself. On success, the id is added
 * and the box is checked with its listener detached. A plain listener that only adds or removes
 * the id is then installed, so later taps skip the check. On failure, only a toast is shown.
 */
package com.example.dkchat

import android.widget.Button
import android.widget.TextView
import com.example.dkchat.utils.ToastUtils

/** 互相好友校验通过后勾选 CheckBox，并换成普通的选中/取消监听 */
class InviteFriendPlainCheckCallback(
    private val selectedUserIds: MutableSet<String>,
    private val id: String,
    private val holder: InviteFriendVH,
    private val textSelected: TextView,
    private val btnConfirm: Button,
    private val activity: ConversationSettingsActivity
) : (Boolean) -> Unit {
    override fun invoke(isMutual: Boolean) {
        if (isMutual) {
            selectedUserIds.add(id)
            holder.cb.setOnCheckedChangeListener(null)
            holder.cb.isChecked = true
            holder.cb.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) selectedUserIds.add(id)
                else selectedUserIds.remove(id)
                textSelected.text = "已选择 ${selectedUserIds.size} 人"
                btnConfirm.isEnabled = !selectedUserIds.isEmpty()
            }
            // This refresh is needed here because the silent check above never runs the new
            // listener.
            textSelected.text = "已选择 ${selectedUserIds.size} 人"
            btnConfirm.isEnabled = !selectedUserIds.isEmpty()
        } else {
            ToastUtils.showToast(activity, "你们不是互相好友，无法选择")
        }
    }
}
