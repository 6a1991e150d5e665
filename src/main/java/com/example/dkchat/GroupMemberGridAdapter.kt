/*
 * Shows a group's members as a grid with leading action cells: position 0 is always the add
 * button, and when the current user owns the group, position 1 is a remove-mode toggle, with
 * members after those. getItemViewType, getItemCount and onBindViewHolder must agree on that
 * offset, which isCurrentUserGroupOwner decides. The removeMode and isExpanded flags are shared
 * state, and toggling either rebinds every cell through notifyDataSetChanged, which shows or hides
 * delete badges and applies or lifts the maxVisibleItems cap. Member taps either call
 * onRemoveMemberClick or open UserInfoActivity, subject to a self check and a privacy flag read
 * from getLatestApplyMemberFriend on each tap.
 */
package com.example.dkchat

import android.graphics.Color
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.CircleCropTransformation

import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.ToastUtils

import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo

/**
 * memberList is indexed by adapter position minus the header cells, and maxVisibleItems limits the
 * item count only while the grid is collapsed.
 */
class GroupMemberGridAdapter(
    private val memberList: List<GroupMembersInfo>,
    private val groupInfo: GroupInfo?,
    private val currentUserID: String,
    private val onAddMemberClick: () -> Unit,
    private val onRemoveMemberClick: (GroupMembersInfo) -> Unit, // 删除成员的点击事件
    private val getLatestApplyMemberFriend: () -> Int,
    private val maxVisibleItems: Int = Int.MAX_VALUE // 默认无限制
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var VIEW_TYPE_MEMBER = 0
    private val VIEW_TYPE_ADD_BUTTON = 1
    private val VIEW_TYPE_REMOVE_BUTTON = 2  // 删除按钮的类型
    /**
     * Flipped only through the owner's remove cell; while true, removable members show a delete
     * badge and taps on their avatar remove them instead of opening details.
     */
    private var removeMode = false   // 是否处于删除模式
    /**
     * While false, getItemCount is capped by maxVisibleItems; expand and collapse change it and
     * also rebind the list.
     */
    var isExpanded = false // 是否展开成员列表

    /**
     * Any viewType other than the three known ones falls back to a member cell.
     */
    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_MEMBER) {
            val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_group_member, parent, false)
            return MemberViewHolder(view)
        } else if (viewType == VIEW_TYPE_ADD_BUTTON) {
            val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_add_member, parent, false)
            return AddMemberViewHolder(view)
        } else if (viewType == VIEW_TYPE_REMOVE_BUTTON) {
            val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_remove_member, parent, false)
            return RemoveMemberViewHolder(view)
        }
        return MemberViewHolder(
            LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_group_member, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is MemberViewHolder -> {
                // Subtracts the header cells: an owner has add and remove before the members,
                // others only add. Example: owner at position 4 gives realIndex 2, the third
                // member.
                val realIndex = position - if (isCurrentUserGroupOwner()) 2 else 1
                // 边界检查：列表为空时 realIndex 可为负，避免 IndexOutOfBoundsException
                if (realIndex < 0 || realIndex >= memberList.size) return
                val member = memberList[realIndex]

                // A remark name from FriendUtils wins, then the nickname, then the raw userID.
                val displayName = FriendUtils.getRemarkName(member.userID ?: "") ?: member.nickname ?: member.userID
                holder.textNickname.text = displayName

                if (member.faceURL.isNullOrEmpty()) {
                    showTextAvatar(holder, member)
                } else {
                    // The catch covers exceptions thrown while setting up the image load and falls
                    // back to the letter avatar.
                    try {
                        holder.imageAvatar.clipToOutline = true
                        holder.imageAvatar.load(member.faceURL) {
                            placeholder(R.drawable.circle_background)
                            transformations(CircleCropTransformation())
                        }
                        holder.imageAvatar.visibility = View.VISIBLE
                        holder.tvAvatarText.visibility = View.GONE
                    } catch (e: Exception) {
                        showTextAvatar(holder, member)
                    }
                }

                // True only when the current user owns the group, remove mode is on, and this
                // member is not the owner, so the owner's own cell never becomes removable.
                val canRemove = groupInfo?.ownerUserID == currentUserID && !removeMode.not() &&
                        groupInfo?.ownerUserID != member.userID
                holder.deleteBadge.visibility = if (isCurrentUserGroupOwner() && canRemove) View.VISIBLE else View.GONE
                // The badge listener still checks canRemove, so a hidden or non-removable badge
                // does nothing if it receives a tap.
                holder.deleteBadge.setOnClickListener {
                    if (canRemove) {
                        onRemoveMemberClick(member)
                    }
                }

                val isOwnerGroup = groupInfo?.ownerUserID == currentUserID

                // currentUser 拦截只作用于「查看成员详情」，不影响删除红点的点击
                val clickMemberInfoNavigation = NeedCurrentUser@{ view: View ->
                    val targetId = member.userID ?: ""
                    // Tapping your own cell does nothing.
                    if (targetId == currentUserID) return@NeedCurrentUser

                    // 开启隐私保护（值为 1）时，仅群主可查看成员详情
                    val latestApplyMemberFriend = try { getLatestApplyMemberFriend?.invoke() ?: 0 } catch (e: Throwable) { 0 }
                    // A value of 1 blocks non-owners; a failing or null provider counts as 0,
                    // which leaves details open.
                    if (latestApplyMemberFriend == 1 && !isOwnerGroup) {
                        ToastUtils.showToast(holder.itemView.context, "群聊已开启隐私保护, 不允许查看成员信息")
                        return@NeedCurrentUser
                    }

                    if (targetId.isEmpty()) {
                        ToastUtils.showToast(holder.itemView.context, "用户ID无效，无法打开详情")
                        return@NeedCurrentUser
                    }
                    // Opens the member's profile, passing the userID under the extra_account key.
                    val intent = Intent(holder.itemView.context, UserInfoActivity::class.java)
                    intent.putExtra("extra_account", targetId)
                    holder.itemView.context.startActivity(intent)
                }

                // In remove mode, avatar taps on removable members remove them; otherwise they
                // fall through to the same detail navigation as the row.
                val clickRemoveBtn = { view: View ->
                    if (canRemove) {
                        onRemoveMemberClick(member)
                    } else {
                        clickMemberInfoNavigation(view)
                    }
                }

                val clickItemRemoveBtn = { view: View ->
                    if (canRemove) {
                        onRemoveMemberClick(member)
                    } else {
                        clickMemberInfoNavigation(view)
                    }
                }

                // The row itself only navigates, while the avatar image and the letter avatar
                // carry the remove-or-navigate handlers.
                holder.itemView.setOnClickListener {clickMemberInfoNavigation(it)}
                holder.imageAvatar.setOnClickListener {clickRemoveBtn(it)}
                holder.tvAvatarText.setOnClickListener {clickItemRemoveBtn(it)}
            }
            is AddMemberViewHolder -> {
                holder.itemView.setOnClickListener {
                    onAddMemberClick()
                }
            }
            is RemoveMemberViewHolder -> {
                // 点击删除按钮时切换删除模式
                holder.itemView.setOnClickListener {
                    // The full rebind after toggling makes every member cell recompute canRemove
                    // and its badge visibility.
                    if (isCurrentUserGroupOwner()) {
                        removeMode = !removeMode
                        notifyDataSetChanged() // 刷新列表
                    }
                }
            }
        }
    }

    /**
     * Builds the letter avatar from the first nickname character, else the first userID character,
     * else "?", uppercased, on an oval with a 2dp white ring; at density 3.0 the stroke is 6 px.
     */
    private fun showTextAvatar(holder: MemberViewHolder, member: GroupMembersInfo) {
        holder.imageAvatar.visibility = View.GONE
        holder.tvAvatarText.visibility = View.VISIBLE

        val firstChar = (member.nickname?.firstOrNull()?.toString()
            ?: member.userID.firstOrNull()?.toString()
            ?: "?")
            .uppercase()
        holder.tvAvatarText.text = firstChar

        val borderPx = (2 * holder.itemView.context.resources.displayMetrics.density).toInt()
        val shape = android.graphics.drawable.GradientDrawable().apply {
            this.shape  = android.graphics.drawable.GradientDrawable.OVAL
            setColor(android.graphics.Color.parseColor("#6E5CE6"))
            setStroke(borderPx, android.graphics.Color.WHITE)
        }
        holder.tvAvatarText.background = shape
        holder.tvAvatarText.setTextColor(Color.parseColor("#FFFFFF"))
    }

    override fun getItemCount(): Int {
        // Counts the members, plus the add cell, plus the remove cell for owners. Example: an
        // owner with 3 members gets 5.
        val totalItemCount = memberList.size + 1 + if (isCurrentUserGroupOwner()) 1 else 0
        // When collapsed, the count is capped: an owner with 10 members has 12 cells, and
        // maxVisibleItems 8 limits this to 8, showing only the first six members.
        return if (isExpanded) totalItemCount else kotlin.math.min(totalItemCount, maxVisibleItems)
    }

    // 判断当前用户是否为群主
    private fun isCurrentUserGroupOwner(): Boolean {
        return groupInfo?.ownerUserID == currentUserID
    }

    /**
     * These positions must match the offsets used for realIndex in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        // 如果当前用户是群主，动态添加删除按钮
        if (isCurrentUserGroupOwner()) {
            return when (position) {
                0 -> VIEW_TYPE_ADD_BUTTON
                1 -> VIEW_TYPE_REMOVE_BUTTON
                else -> VIEW_TYPE_MEMBER
            }
        } else {
            // 如果不是群主，只显示添加按钮和成员
            return when (position) {
                0 -> VIEW_TYPE_ADD_BUTTON
                else -> VIEW_TYPE_MEMBER
            }
        }
    }

    /**
     * Rebinds only when the state actually changes; collapse mirrors this.
     */
    fun expand() {
        if (!isExpanded) {
            isExpanded = true
            notifyDataSetChanged()
        }
    }

    fun collapse() {
        if (isExpanded) {
            isExpanded = false
            notifyDataSetChanged()
        }
    }

    // 删除按钮的 ViewHolder
    class RemoveMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textRemove: TextView = itemView.findViewById(R.id.textRemove)
    }

    class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageAvatar: ImageView = itemView.findViewById(R.id.imageAvatar)
        val tvAvatarText: TextView = itemView.findViewById(R.id.tvAvatarText)
        val textNickname: TextView = itemView.findViewById(R.id.textNickname)
        val deleteBadge: ImageView = itemView.findViewById(R.id.ivDeleteBadge)
    }

    class AddMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textAdd:TextView = itemView.findViewById(R.id.textAdd)
    }
}
