/*
 * Applies a friendship-check result to one friend row. For mutual friends it records the id and
 * checks the box with its listener detached, so no old callback fires. It then installs a listener
 * that adds or removes the id on later toggles. Non-mutual friends only get a toast.
 */
package com.example.dkchat

import android.widget.Button
import android.widget.TextView
import com.example.dkchat.ConversationSettingsActivity.FriendVH
import com.example.dkchat.utils.ToastUtils

class FriendCheckChangeAction(
    private val selectedUserIds: MutableSet<String>,
    private val id: String,
    private val holder: FriendVH,
    private val activity: ConversationSettingsActivity,
    private val textSelected: TextView,
    private val btnConfirm: Button,
    private val ctx: ConversationSettingsActivity,
) : Function1<Boolean, Unit> {
    override fun invoke(isMutual: Boolean) {
        if (isMutual) {
            selectedUserIds.add(id)
            // 将勾选状态同步到 UI
            holder.cb.setOnCheckedChangeListener(null)
            holder.cb.isChecked = true
            // Once isMutual is true, later toggles update the set directly, with no further friendship
            // check.
            holder.cb.setOnCheckedChangeListener { _, checked ->
                if (checked) selectedUserIds.add(id) else selectedUserIds.remove(id)
                activity.updateSelectedText(textSelected, selectedUserIds.size)
                // Confirm needs at least two selected ids: one selection leaves it disabled, and
                // two enable it.
                btnConfirm.isEnabled = selectedUserIds.size >= 2
            }
            activity.updateSelectedText(textSelected, selectedUserIds.size)
            btnConfirm.isEnabled = selectedUserIds.size >= 2
        } else {
            // 非互相好友，提示无法选择
            ToastUtils.showToast(
                ctx,
                "你们不是互相好友，无法选择"
            )
        }
    }
}
