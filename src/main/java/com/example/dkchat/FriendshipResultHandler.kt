/*
 * Handles the result of a mutual-friend check. A mutual friend is added to the selection and
 * ticked in code. A non-mutual friend only gets a toast.
 */
package com.example.dkchat

import android.widget.Button
import android.widget.TextView

import com.example.dkchat.utils.ToastUtils
import com.google.android.material.bottomsheet.BottomSheetDialog

class FriendshipResultHandler(
    private val selectedUserIds: MutableSet<String>,
    private val id: String,
    private val holder: ConversationFragment.FriendVH,
    private val checkedChangeListener: FriendCheckedChangeListener,
    private val fragment: ConversationFragment,
    private val textSelected: TextView,
    private val btnConfirm: Button,
    private val dialog: BottomSheetDialog
) : (Boolean) -> Unit {
    override fun invoke(isMutual: Boolean) {
        if (isMutual) { // 互为好友
            selectedUserIds.add(id) // 添加选中
            // The listener is detached so that setting isChecked does not fire onCheckedChanged
            // and start another validation. It is re-attached right after.
            holder.cb.setOnCheckedChangeListener(null) // 移除监听器
            holder.cb.isChecked = true // 设置选中
            holder.cb.setOnCheckedChangeListener(checkedChangeListener) // 恢复监听器
            fragment.updateSelectedText(textSelected, selectedUserIds.size) // 更新选中文本
            // Confirm needs at least two selected IDs, the same rule used in
            // FriendCheckedChangeListener.
            btnConfirm.isEnabled = selectedUserIds.size >= 2 // 更新启用状态
        } else { // 非互为好友
            ToastUtils.showToast(dialog.context, "你们不是互相好友，无法选择") // 显示提示
        }
    }
}
