package com.example.dkchat

import android.widget.Button
import android.widget.TextView
import com.example.dkchat.utils.ToastUtils

class FriendSelectAction(
    private val selectedUserIds: MutableSet<String>,
    private val id: String,
    private val activity: ConversationSettingsActivity,
    private val textSelected: TextView,
    private val btnConfirm: Button,
    private val ctx: ConversationSettingsActivity,
) : Function1<Boolean, Unit> {
    /**
     * isMutual is the friendship check result. Only true adds the id; false leaves the set unchanged and
     * shows a toast.
     */
    override fun invoke(isMutual: Boolean) {
        if (isMutual) {
            selectedUserIds.add(id)
            // 校验通过，更新计数和按钮可用性
            activity.updateSelectedText(textSelected, selectedUserIds.size)
            // Confirm stays disabled until at least two users are selected.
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
