/*
 * Shows group members as a single-choice list for picking a new owner. The chosen userID lives in
 * a Ref.ObjectRef shared with the caller, which reads it after the picker closes. Any tap stores
 * that row's id, sets the label to 0 or 1, and redraws every row so only the matching checkbox is
 * ticked.
 */
package com.example.dkchat

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.example.dkchat.utils.FriendUtils
import io.openim.android.sdk.models.GroupMembersInfo
import java.util.Locale
import kotlin.jvm.internal.Ref

class TransferOwnerAdapter(
    private val activity: ConversationSettingsActivity,
    private val displayMembers: MutableList<GroupMembersInfo>,
    private val selectedUserId: Ref.ObjectRef<String?>,
    private val textSelectedCount: TextView
) : RecyclerView.Adapter<TransferOwnerAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = activity.layoutInflater.inflate(R.layout.item_chat_member, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = displayMembers.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val info = displayMembers[position]
        // A null userID becomes an empty string, which is used only for the remark lookup and the
        // fallback name.
        val id = info.userID ?: ""
        val remarkName = FriendUtils.getRemarkName(id)
        var name = info.nickname ?: id
        if (!remarkName.isNullOrEmpty()) {
            name = "$remarkName($name)"
        }
        
        holder.nickname.text = name

        val imageUrl = info.faceURL
        val url = imageUrl?.trim().orEmpty()
        // Empty URLs and any ".gif" URL, matched without regard to case, get a letter avatar
        // instead. The letter is the first character of the shown name, so "Ann(ann88)" gives "A",
        // and an empty name gives "?".
        if (url.isEmpty() || url.lowercase(Locale.getDefault()).endsWith(".gif")) {
            holder.avatar.visibility = View.GONE
            holder.avatarText.visibility = View.VISIBLE
            holder.avatarText.text = if (name.isNotEmpty()) name.substring(0, 1) else "?"
            val bg = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xFF6E5CE6.toInt())
            }
            holder.avatarText.background = bg
        } else {
            holder.avatar.visibility = View.VISIBLE
            holder.avatarText.visibility = View.GONE
            // If starting the image load throws, the same fixed-color letter avatar is shown
            // instead.
            runCatching {
                holder.avatar.load(url) {
                    placeholder(R.drawable.bg_avatar_placeholder)
                    transformations(CircleCropTransformation())
                }
            }.onFailure {
                holder.avatar.visibility = View.GONE
                holder.avatarText.visibility = View.VISIBLE
                holder.avatarText.text = if (name.isNotEmpty()) name.substring(0, 1) else "?"
                val bg = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0xFF6E5CE6.toInt())
                }
                holder.avatarText.background = bg
            }
        }

        // A row is ticked only when a selection exists and equals its userID. A member with a null
        // userID therefore never shows as ticked.
        holder.check.isChecked = selectedUserId.element != null && selectedUserId.element == info.userID
        
        // This sets the selection rather than flipping it: tapping the selected row again keeps it
        // selected. A null uid clears the selection and the label drops to 0. notifyDataSetChanged
        // rebinds all rows so the earlier choice loses its tick.
        val toggle: (String?) -> Unit = { uid ->
             selectedUserId.element = uid
             textSelectedCount.text = if (selectedUserId.element == null) "已选择 0 人" else "已选择 1 人"
             notifyDataSetChanged()
        }
        
        holder.itemView.setOnClickListener { toggle(info.userID) }
        // A checkbox tap changes its own state first. The rebind then sets it again from the
        // shared selection.
        holder.check.setOnClickListener { toggle(info.userID) }
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.imageAvatar)
        val avatarText: TextView = itemView.findViewById(R.id.tvAvatarText)
        val nickname: TextView = itemView.findViewById(R.id.textNickname)
        val check: CheckBox = itemView.findViewById(R.id.checkSelect)
    }
}
