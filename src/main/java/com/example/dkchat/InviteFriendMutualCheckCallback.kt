/*
 * Applies a mutual-friend check result to one invite row. On success, the id joins the shared
 * selection set, and the "selected N" label and the confirm button are refreshed. On failure, the
 * row's CheckBox is silently unchecked and given a new listener. Ticking it again re-runs
 * validateFriendship with an InviteFriendSelectedCallback, and unticking removes the id.
 */
package com.example.dkchat

import android.widget.Button
import android.widget.TextView
import com.example.dkchat.api.UserApi
import com.example.dkchat.utils.ToastUtils

/** 互相好友校验结果：通过则选中，否则取消勾选并重新绑定 CheckBox 监听 */
class InviteFriendMutualCheckCallback(
    private val selectedUserIds: MutableSet<String>,
    private val id: String,
    private val textSelected: TextView,
    private val btnConfirm: Button,
    private val holder: InviteFriendVH,
    private val activity: ConversationSettingsActivity,
    private val mutualCache: MutableMap<String, Boolean>,
    private val userApi: UserApi
) : (Boolean) -> Unit {
    override fun invoke(isMutual: Boolean) {
        if (isMutual) {
            selectedUserIds.add(id)
            textSelected.text = "已选择 ${selectedUserIds.size} 人"
            btnConfirm.isEnabled = !selectedUserIds.isEmpty()
        } else {
            // Detaching the listener first keeps the forced uncheck from re-entering the selection
            // logic.
            holder.cb.setOnCheckedChangeListener(null)
            holder.cb.isChecked = false
            holder.cb.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    ConversationSettingsActivity.validateFriendship(
                        mutualCache, userApi, id,
                        InviteFriendSelectedCallback(
                            selectedUserIds, id, textSelected, btnConfirm, activity
                        )
                    )
                } else {
                    selectedUserIds.remove(id)
                    textSelected.text = "已选择 ${selectedUserIds.size} 人"
                    btnConfirm.isEnabled = !selectedUserIds.isEmpty()
                }
            }
            // The toast comes after the listener swap, so the row is already reset when it shows.
            ToastUtils.showToast(activity, "你们不是互相好友，无法选择")
        }
    }
}
