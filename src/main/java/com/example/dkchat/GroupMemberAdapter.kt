/*
 * Shows a checkable list of group members. The adapter reads rows from the caller's displayMembers
 * list and shares the selectedUserIds set with the caller. Tapping a row or its checkbox adds or
 * removes that user id and rewrites textSelectedCount with the set size. Both collections are held
 * by reference, so a caller that changes displayMembers must notify this adapter.
 */
package com.example.dkchat

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.load
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import com.example.dkchat.utils.FriendUtils

import io.openim.android.sdk.models.GroupMembersInfo

import java.util.Locale

// ================= Adapter =================
        class GroupMemberAdapter(
            private val activity: ChatActivity,
            private val displayMembers: MutableList<GroupMembersInfo>,
            private val selectedUserIds: MutableSet<String>,
            private val textSelectedCount: TextView
        ) : RecyclerView.Adapter<GroupMemberAdapter.VH>() {

            /**
             * Caches the row's avatar, the text-avatar view, the name and the checkbox, so binding
             * avoids repeated findViewById lookups.
             */
            inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
                val avatar: ImageView = itemView.findViewById(R.id.imageAvatar)
                val avatarText: TextView = itemView.findViewById(R.id.tvAvatarText)
                val nickname: TextView = itemView.findViewById(R.id.textNickname)
                val check: CheckBox = itemView.findViewById(R.id.checkSelect)
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                val view = activity.layoutInflater.inflate(R.layout.item_chat_member, parent, false)
                return VH(view)
            }

            /**
             * The row count follows displayMembers exactly, so the list shows whatever the
             * caller's filter last left in it.
             */
            override fun getItemCount(): Int = displayMembers.size

            override fun onBindViewHolder(holder: VH, position: Int) {
                val member = displayMembers[position]
                // 有备注时显示“备注(昵称)”，否则显示昵称（无昵称时用userID）
                val uid = member.userID ?: ""
                val remark = FriendUtils.getRemarkName(uid)
                val base = member.nickname ?: uid
                // Remark "Tom" with nickname "tom123" gives "Tom(tom123)". With no remark and a
                // null nickname for user "u1", it gives "u1".
                var displayName = if (!remark.isNullOrEmpty()) remark + "(" + base + ")" else base
                holder.nickname.text = displayName
                val name = displayName.trim()
                // Rows are recycled, so the image avatar is forced visible and the text avatar
                // hidden on every bind.
                holder.avatar.visibility = View.VISIBLE
                holder.avatarText.visibility = View.GONE
                // 加载真实头像
                val faceURL = member.faceURL?.trim().orEmpty()
                // GIF URLs are not loaded. The placeholder is shown instead, and no circle crop is
                // applied.
                if (faceURL.isNotEmpty() && faceURL.lowercase(Locale.getDefault()).endsWith(".gif")) {
                    holder.avatar.load(R.drawable.bg_avatar_placeholder)
                } else if (faceURL.isNotEmpty()) {
                    // Other non-empty URLs load asynchronously through Coil with a circle crop.
                    // The placeholder shows while loading and again if the load fails.
                    val request = ImageRequest.Builder(holder.avatar.context)
                        .data(faceURL)
                        .target(holder.avatar)
                        .transformations(CircleCropTransformation())
                        .placeholder(R.drawable.bg_avatar_placeholder)
                        .error(R.drawable.bg_avatar_placeholder)
                        .build()
                    Coil.imageLoader(holder.avatar.context).enqueue(request)
                } else {
                    holder.avatar.load(R.drawable.bg_avatar_placeholder)
                }
                // A null userID is never in the set, so such rows bind unchecked.
                holder.check.isChecked = selectedUserIds.contains(member.userID)
                // A row tap toggles membership and updates the count. It then rebinds this
                // position so the checkbox redraws with the new state.
                holder.itemView.setOnClickListener {
                    val uid = member.userID ?: return@setOnClickListener
                    if (selectedUserIds.contains(uid)) selectedUserIds.remove(uid) else selectedUserIds.add(uid)
                    textSelectedCount.text = "已选择 ${selectedUserIds.size} 人"
                    notifyItemChanged(position)
                }
                // 当用户直接点击复选框时，也要更新“已选择”计数
                holder.check.setOnClickListener {
                    // The CheckBox has already flipped its own checked state on click, so only the
                    // set and the count label are updated here, with no rebind.
                    val uid2 = member.userID ?: return@setOnClickListener
                    if (selectedUserIds.contains(uid2)) selectedUserIds.remove(uid2) else selectedUserIds.add(uid2)
                    textSelectedCount.text = "已选择 ${selectedUserIds.size} 人"
                }
            }
        }
