/*
 * Applies a friendship-check result to a newly checked friend row. A mutual result records the id
 * and refreshes the count and confirm button. Otherwise the box is unchecked and given a listener.
 * When the box is checked again, that listener calls validateFriendship with a FriendSelectAction.
 * When it is unchecked, the listener removes the id. A toast explains the refusal.
 */
package com.example.dkchat

import android.widget.Button
import android.widget.TextView
import com.example.dkchat.ConversationSettingsActivity.FriendVH
import com.example.dkchat.api.UserApi
import com.example.dkchat.utils.ToastUtils

class FriendToggleAction(
    private val selectedUserIds: MutableSet<String>,
    private val id: String,
    private val activity: ConversationSettingsActivity,
    private val textSelected: TextView,
    private val btnConfirm: Button,
    private val holder: FriendVH,
    private val ctx: ConversationSettingsActivity,
    private val mutualCache: MutableMap<String, Boolean>,
    private val userApi: UserApi,
) : Function1<Boolean, Unit> {
    override fun invoke(isMutual: Boolean) {
        if (isMutual) {
            // 互相好友，直接记录选中
            selectedUserIds.add(id)
            activity.updateSelectedText(textSelected, selectedUserIds.size)
            btnConfirm.isEnabled = selectedUserIds.size >= 2
        } else {
            // 非互相好友：取消勾选，下次勾选时重新校验
            holder.cb.setOnCheckedChangeListener(null)
            // The listener was detached just before, so this programmatic uncheck does not
            // re-enter the earlier listener.
            holder.cb.isChecked = false
            holder.cb.setOnCheckedChangeListener { _, newChecked ->
                if (newChecked) {
                    // 校验是否互相好友，通过后再记录选中
                    ConversationSettingsActivity.validateFriendship(
                        mutualCache,
                        userApi,
                        id,
                        FriendSelectAction(
                            selectedUserIds,
                            id,
                            activity,
                            textSelected,
                            btnConfirm,
                            ctx
                        )
                    )
                } else {
                    // After a failed check the id may not be in the set, so this removal changes
                    // nothing, but the count and button are refreshed anyway.
                    selectedUserIds.remove(id)
                    activity.updateSelectedText(textSelected, selectedUserIds.size)
                    btnConfirm.isEnabled = selectedUserIds.size >= 2
                }
            }
            ToastUtils.showToast(
                ctx,
                "你们不是互相好友，无法选择"
            )
        }
    }
}
