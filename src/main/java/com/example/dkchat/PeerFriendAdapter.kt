/*
 * Lists friends with checkboxes for building a group. The chosen IDs live in the shared
 * selectedFriendIds set and mutual-friend results in mutualCache, both owned by the caller.
 * Checking a friend goes through ConversationSettingsActivity.validateFriendship with an action
 * object that completes the selection, while unchecking removes the ID at once and updates the
 * count text and the confirm button.
 */
package com.example.dkchat

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.example.dkchat.ConversationSettingsActivity.FriendVH
import com.example.dkchat.api.UserApi
import com.example.dkchat.model.Friend

/**
 * 单聊发起建群时选择好友（对方已预选）。勾选前先校验是否互相好友，至少选择 2 人才能确认。
 */
class PeerFriendAdapter(
    private val activity: ConversationSettingsActivity,
    private val friends: List<Friend>,
    private val selectedFriendIds: MutableSet<String>,
    private val selectedTextView: TextView,
    private val confirmButton: Button,
    private val activityInstance: ConversationSettingsActivity,
    private val mutualCache: MutableMap<String, Boolean>,
    private val api: UserApi
) : RecyclerView.Adapter<FriendVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendVH =
        FriendVH(activity.layoutInflater.inflate(R.layout.item_forward_friend, parent, false))

    override fun getItemCount(): Int = friends.size

    /**
     * IDs derive from the user ID's hash, so equal user IDs give equal item IDs.
     */
    override fun getItemId(position: Int): Long = friends[position].friendUser.userID.hashCode().toLong()

    override fun onBindViewHolder(holder: FriendVH, position: Int) {
        val friendUser = friends[position].friendUser
        val id = friendUser.userID
        // A remark shows as remark(nickname), e.g. Bob(bobby); otherwise the nickname is shown, or
        // the user ID when the nickname is empty.
        holder.tvName.text = if (!friendUser.remarkName.isNullOrEmpty()) {
            "${friendUser.remarkName}(${friendUser.nickname})"
        } else {
            friendUser.nickname.ifEmpty { id }
        }
        holder.tvUserId.isVisible = false
        if (!friendUser.faceURL.isNullOrEmpty()) {
            holder.avatar.load(friendUser.faceURL) {
                transformations(CircleCropTransformation())
                placeholder(R.drawable.bg_avatar_placeholder)
                error(R.drawable.bg_avatar_placeholder)
            }
        } else {
            holder.avatar.load(R.drawable.bg_avatar_placeholder)
        }
        CompoundButtonCompat.setButtonTintList(holder.cb, null)
        // The old listener is removed before isChecked is set, so restoring a recycled holder's
        // state does not run another friend's logic.
        holder.cb.setOnCheckedChangeListener(null)
        holder.cb.isChecked = selectedFriendIds.contains(id)
        holder.cb.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                ConversationSettingsActivity.validateFriendship(
                    mutualCache, api, id,
                    FriendToggleAction(selectedFriendIds, id, activity, selectedTextView, confirmButton, holder, activityInstance, mutualCache, api)
                )
            } else {
                selectedFriendIds.remove(id)
                activity.updateSelectedText(selectedTextView, selectedFriendIds.size)
                // Confirm stays enabled only while at least two friends are selected.
                confirmButton.isEnabled = selectedFriendIds.size >= 2
            }
        }
        holder.itemView.setOnClickListener {
            // Tapping a selected row unchecks the box, which runs the unchecked branch above;
            // tapping an unselected row validates first instead of checking the box directly.
            if (selectedFriendIds.contains(id)) {
                holder.cb.isChecked = false
                return@setOnClickListener
            }
            ConversationSettingsActivity.validateFriendship(
                mutualCache, api, id,
                FriendCheckChangeAction(selectedFriendIds, id, holder, activity, selectedTextView, confirmButton, activityInstance)
            )
        }
    }
}
