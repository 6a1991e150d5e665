/*
 * Binds the friend rows of an invite picker and keeps a shared selection set, a label showing the
 * selected count and a confirm button in step with the user's taps. The selection set and the
 * mutual-friendship cache come from the owning activity and are changed in place here, so the
 * owner sees every change. Unchecking removes an id at once. Adding one always goes through
 * ConversationSettingsActivity.validateFriendship: a checkbox tap passes
 * InviteFriendMutualCheckCallback, while a row tap passes InviteFriendPlainCheckCallback.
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
import com.example.dkchat.api.UserApi
import com.example.dkchat.model.Friend

class InviteFriendAdapter(
    private val activity: ConversationSettingsActivity,
    private val displayFriends: List<Friend>,
    private val selectedUserIds: MutableSet<String>,
    private val textSelected: TextView,
    private val btnConfirm: Button,
    private val mutualCache: MutableMap<String, Boolean>,
    private val userApi: UserApi
) : RecyclerView.Adapter<InviteFriendVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InviteFriendVH {
        val view = activity.layoutInflater.inflate(R.layout.item_forward_friend, parent, false)
        return InviteFriendVH(view)
    }

    override fun getItemCount(): Int = displayFriends.size

    /**
     * Uses the hash of the friend's userID string, widened to Long, as the item id. If the lookup
     * throws, such as for a position outside the list, the position itself is used instead.
     */
    override fun getItemId(position: Int): Long {
        return try {
            val userID = displayFriends[position].friendUser.userID
            userID.hashCode().toLong()
        } catch (e: Exception) {
            position.toLong()
        }
    }

    override fun onBindViewHolder(holder: InviteFriendVH, position: Int) {
        val friend = displayFriends[position]
        val friendUser = friend.friendUser
        val nickname = friendUser.nickname
        val remarkName = friendUser.remarkName
        // A remark wins and keeps the nickname in brackets: remark "Ann" with nickname "ann88"
        // shows "Ann(ann88)". Without a remark the nickname shows, or the userID when the nickname
        // is empty.
        holder.name.text = if (!remarkName.isNullOrEmpty()) {
            "$remarkName($nickname)"
        } else {
            nickname.ifEmpty { friendUser.userID }
        }
        val faceURL = friendUser.faceURL
        if (!faceURL.isNullOrEmpty()) {
            // Skip reloading when the view already shows this avatar
            if ((holder.avatar.tag as? String) != faceURL) {
                holder.avatar.tag = faceURL
                holder.avatar.load(faceURL) {
                    transformations(CircleCropTransformation())
                    placeholder(R.drawable.bg_avatar_placeholder)
                    error(R.drawable.bg_avatar_placeholder)
                }
            }
        } else {
            // Clearing the tag here means a later bind of this recycled view with a real URL never
            // matches the tag check, so that avatar is always loaded.
            holder.avatar.load(R.drawable.bg_avatar_placeholder)
            holder.avatar.tag = null
        }
        // The layout is shared with another list, so the id row is hidden and emptied here if it
        // exists.
        holder.itemView.findViewById<TextView?>(R.id.tvUserId)?.apply {
            isVisible = false
            text = ""
        }
        CompoundButtonCompat.setButtonTintList(holder.cb, null)
        // The old listener is removed before the checked state is restored. Otherwise a recycled
        // holder would fire the previous row's listener, starting a validation or removing an id.
        holder.cb.setOnCheckedChangeListener(null)
        holder.cb.isChecked = selectedUserIds.contains(friendUser.userID)
        holder.cb.setOnCheckedChangeListener { _, isChecked ->
            val targetId = friendUser.userID
            // Checking does not add the id here. InviteFriendMutualCheckCallback receives the outcome
            // of validateFriendship.
            if (isChecked) {
                ConversationSettingsActivity.validateFriendship(
                    mutualCache,
                    userApi,
                    targetId,
                    InviteFriendMutualCheckCallback(
                        selectedUserIds,
                        targetId,
                        textSelected,
                        btnConfirm,
                        holder,
                        activity,
                        mutualCache,
                        userApi
                    )
                )
            } else {
                // The label and button follow the set's size. With the last id removed the button
                // is disabled.
                selectedUserIds.remove(targetId)
                textSelected.text = "已选择 ${selectedUserIds.size} 人"
                btnConfirm.isEnabled = selectedUserIds.isNotEmpty()
            }
        }
        holder.itemView.setOnClickListener {
            val targetId = friendUser.userID
            // Setting isChecked to false fires the checkbox listener above, and its unchecked
            // branch removes the id and updates the label and button.
            if (selectedUserIds.contains(targetId)) {
                holder.cb.isChecked = false
                return@setOnClickListener
            }
            ConversationSettingsActivity.validateFriendship(
                mutualCache,
                userApi,
                targetId,
                InviteFriendPlainCheckCallback(
                    selectedUserIds,
                    targetId,
                    holder,
                    textSelected,
                    btnConfirm,
                    activity
                )
            )
        }
    }
}
