/*
 * Finishes the deferred selection started by FriendCheckedChangeListener once the mutual-friend
 * result is known. A mutual result records the ID that the user already ticked. A non-mutual
 * result unticks the box and shows a toast.
 */
package com.example.dkchat

import android.widget.Button
import android.widget.TextView

import com.example.dkchat.utils.ToastUtils
import com.google.android.material.bottomsheet.BottomSheetDialog

class FriendshipRevertHandler(
    private val selectedUserIds: MutableSet<String>,
    private val id: String,
    private val fragment: ConversationFragment,
    private val textSelected: TextView,
    private val btnConfirm: Button,
    private val holder: ConversationFragment.FriendVH,
    private val listener: FriendCheckedChangeListener,
    private val dialog: BottomSheetDialog
) : (Boolean) -> Unit {
    override fun invoke(isMutual: Boolean) {
        // The box is already ticked by the user, so only the set, the counter and the button need
        // updating.
        if (isMutual) { // 互为好友
            selectedUserIds.add(id) // 添加选中
            fragment.updateSelectedText(textSelected, selectedUserIds.size) // 更新选中文本
            btnConfirm.isEnabled = selectedUserIds.size >= 2 // 更新启用状态
        } else { // 非互为好友
            // The listener is removed while unticking, so the reset does not run the unchecked
            // branch, which would remove the ID and recount.
            holder.cb.setOnCheckedChangeListener(null) // 移除监听器
            holder.cb.isChecked = false // 取消选中
            holder.cb.setOnCheckedChangeListener(listener) // 恢复监听器
            ToastUtils.showToast(dialog.context, "你们不是互相好友，无法选择") // 显示提示
        }
    }
}
