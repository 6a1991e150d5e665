/*
 * Reacts to friend checkboxes in a bottom-sheet picker for choosing several friends. Checking a
 * box does not add the friend right away. The ID goes to ConversationFragment.validateFriendship,
 * and a FriendshipRevertHandler adds the friend or undoes the tick once the mutual result comes
 * back. Unchecking removes the ID at once. Both paths update the counter text and the confirm
 * button state.
 */
package com.example.dkchat

import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView

import com.example.dkchat.api.UserApi
import com.example.dkchat.model.FriendUser
import com.google.android.material.bottomsheet.BottomSheetDialog

class FriendCheckedChangeListener(
    private val user: FriendUser,
    private val selectedUserIds: MutableSet<String>,
    private val fragment: ConversationFragment,
    private val textSelected: TextView,
    private val btnConfirm: Button,
    private val holder: ConversationFragment.FriendVH,
    private val dialog: BottomSheetDialog,
    private val mutualCache: MutableMap<String, Boolean>,
    private val userApi: UserApi
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        val id = user.userID
        if (isChecked) { // 选中时
            // The box stays ticked while the check is pending, so the handler is given this
            // listener and can re-attach it after reverting the box.
            ConversationFragment.validateFriendship(
                mutualCache,
                userApi,
                id,
                FriendshipRevertHandler(
                    selectedUserIds,
                    id,
                    fragment,
                    textSelected,
                    btnConfirm,
                    holder,
                    this,
                    dialog
                )
            ) // 验证互相好友
        } else { // 取消选中时
            // Removing an ID that is not in the set does nothing, so unchecking twice is harmless.
            selectedUserIds.remove(id) // 移除选中
            fragment.updateSelectedText(textSelected, selectedUserIds.size) // 更新选中文本
            // Confirm needs at least two picks: going from 3 to 2 keeps it enabled, and going from
            // 2 to 1 disables it.
            btnConfirm.isEnabled = selectedUserIds.size >= 2 // 更新启用状态
        }
    }
}
