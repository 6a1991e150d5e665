/*
 * Applies a mutual-friend check result to the shared selection without touching any CheckBox. On
 * success, the id is added and the label and confirm button are refreshed. Because the selection
 * is a set, a repeated id leaves the count unchanged.
 */
package com.example.dkchat

import android.widget.Button
import android.widget.TextView
import com.example.dkchat.utils.ToastUtils

class InviteFriendSelectedCallback(
    private val selectedUserIds: MutableSet<String>,
    private val id: String,
    private val textSelected: TextView,
    private val btnConfirm: Button,
    private val activity: ConversationSettingsActivity
) : (Boolean) -> Unit {
    override fun invoke(isMutual: Boolean) {
        if (isMutual) {
            selectedUserIds.add(id)
            textSelected.text = "已选择 ${selectedUserIds.size} 人"
            btnConfirm.isEnabled = !selectedUserIds.isEmpty()
        } else {
            ToastUtils.showToast(activity, "你们不是互相好友，无法选择")
        }
    }
}
