/*
 * Fills a bottom-sheet friend picker with checkbox rows, sharing the mutable selectedUserIds set
 * with the listeners it builds. Each bind restores the checkbox from that set and attaches a
 * FriendCheckedChangeListener. Tapping an unselected row first calls
 * ConversationFragment.validateFriendship, passing a FriendshipResultHandler that holds the same
 * listener.
 */
package com.example.dkchat

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.example.dkchat.api.UserApi
import com.example.dkchat.model.Friend
import com.example.dkchat.utils.PinyinUtils
import com.google.android.material.bottomsheet.BottomSheetDialog

class FriendSelectorAdapter(
    private val fragment: ConversationFragment,
    private val displayFriends: List<Friend>,
    private val selectedUserIds: MutableSet<String>,
    private val textSelected: TextView,
    private val btnConfirm: Button,
    private val dialog: BottomSheetDialog,
    private val mutualCache: MutableMap<String, Boolean>,
    private val userApi: UserApi
) : RecyclerView.Adapter<ConversationFragment.FriendVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationFragment.FriendVH {
        val v = fragment.layoutInflater.inflate(R.layout.item_forward_friend, parent, false)
        return ConversationFragment.FriendVH(v)
    }
    override fun getItemCount(): Int = displayFriends.size

        /**
         * The id comes from the userID hash; if the lookup throws, for example on an out-of-range
         * position, the position itself is used.
         */
        override fun getItemId(position: Int): Long =
            try { (displayFriends[position].friendUser.userID).hashCode().toLong() } catch (e: Exception) { position.toLong() }

    override fun onBindViewHolder(holder: ConversationFragment.FriendVH, position: Int) {
        val f = displayFriends[position]
        val u = f.friendUser
        val nick = u.nickname
        val remark = u.remarkName
        val disp = PinyinUtils.getDisplayName(nick, remark)
        // With a remark, the display name is followed by the nickname in brackets; otherwise the
        // display name is shown, or the raw userID when it is empty.
        holder.name.text = if (!remark.isNullOrEmpty()) "$disp ($nick)" else if (disp.isNotEmpty()) disp else u.userID

        val url = u.faceURL
        if (!url.isNullOrEmpty()) {
            // The tag keeps the URL last requested for this recycled view, so rebinding it with
            // the same URL skips a new load.
            val current = holder.avatar.tag as? String
            if (current != url) {
                holder.avatar.tag = url
                holder.avatar.load(url) {
                    transformations(CircleCropTransformation())
                    size(96)
                }
            }
        } else {
            holder.avatar.load(R.drawable.bg_avatar_placeholder)
            // Clearing the tag makes a later bind with any URL load again.
            holder.avatar.tag = null
        }
        holder.itemView.findViewById<TextView>(R.id.tvUserId).apply {
            text = ""
            visibility = View.GONE
        }

        CompoundButtonCompat.setButtonTintList(holder.cb, null)
        // Detaching the old listener first keeps the restore below from firing a listener left
        // from a friend this holder showed earlier.
        holder.cb.setOnCheckedChangeListener(null)
        holder.cb.isChecked = selectedUserIds.contains(u.userID)
        val checkedListener = FriendCheckedChangeListener(
            u,
            selectedUserIds,
            fragment,
            textSelected,
            btnConfirm,
            holder,
            dialog,
            mutualCache,
            userApi
        )
        holder.cb.setOnCheckedChangeListener(checkedListener)

        holder.itemView.setOnClickListener {
            val uid = u.userID
            // Tapping a selected row only unchecks the box, which fires checkedListener; no
            // validation is done in this direction.
            if (selectedUserIds.contains(uid)) {
                holder.cb.isChecked = false
                return@setOnClickListener
            }
            ConversationFragment.validateFriendship(mutualCache, userApi, uid, FriendshipResultHandler(
                selectedUserIds,
                uid,
                holder,
                checkedListener,
                fragment,
                textSelected,
                btnConfirm,
                dialog
            ))
        }
    }
}
