/*
 * Builds a flat list for a RecyclerView in which single-letter header strings are each followed by
 * the Friend items of their group. Letter groups come in ascending key order and the '#' group
 * comes last. updateData is the only place that rebuilds this list, and getItemViewType,
 * onBindViewHolder and getLetterAt all read the same groupedFriends list by position, telling
 * headers from friends by runtime type. The highlighted letter is shared state: binding a friend
 * walks back to its header and colors the name when that header matches.
 */
package com.example.dkchat.ui.adapter

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.example.dkchat.R
import com.example.dkchat.model.Friend
import com.example.dkchat.utils.DkclawManager
import com.example.dkchat.utils.PinyinUtils

/**
 * 好友列表适配器
 * 支持按字母分组显示（#号、A-Z）
 * 字母在前，#号在后
 */
class FriendAdapter(
    private val onItemClick: (Friend) -> Unit,
    private val onAvatarClick: ((Friend) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; the two
     * must stay in step.
     */
    companion object {
        val TYPE_HEADER = 0
        val TYPE_FRIEND = 1
    }

    /**
     * Starts null, and every friend row lies under a header, so no row is highlighted until
     * setHighlightedLetter is first called.
     */
    private var highlightedLetter: String? = null
    /**
     * Holds only String and Friend entries; any other type would make getItemViewType throw.
     */
    private var groupedFriends: List<Any> = emptyList()  // 分组后的数据（String表示字母，Friend表示好友）

    /**
     * 更新好友列表数据
     */
    fun updateData(friends: List<Friend>) {
        // 使用PinyinUtils进行分组
        val grouped = PinyinUtils.groupByFirstLetter(
            friends,
            { it.friendUser.nickname },
            { it.friendUser.remarkName },  // ✅ 传递备注名
            true
        )

        // 重新构建列表
        val result = mutableListOf<Any>()

        // 字母在前，#号在后
        val entries = grouped.entries.toList()
        // The '#' key is taken out so it can be appended after every other key, however it would
        // sort. Example: groups {'B':[f1], 'A':[f2,f3], '#':[f4]} give the list ["A", f2, f3, "B",
        // f1, "#", f4].
        val letterEntries = entries.filter { it.key != '#' }.sortedBy { it.key }
        val numberEntry = entries.find { it.key == '#' }

        // 先添加字母
        letterEntries.forEach { (letter, list) ->
            if (list.isNotEmpty()) {
                // Empty groups get no header, so each header is followed by at least one friend.
                result.add(letter.toString())
                result.addAll(list)
            }
        }

        // 再添加#号
        numberEntry?.let {
            if (it.value.isNotEmpty()) {
                result.add("#")
                result.addAll(it.value)
            }
        }

        // The whole list is replaced and every row is rebound; there is no item-level diffing.
        this.groupedFriends = result
        notifyDataSetChanged()
    }

    /**
     * 获取指定位置的字母（仅当该位置是字母头部时）
     */
    fun getLetterAt(position: Int): String? {
        // Out-of-range positions and friend positions both yield null rather than throwing.
        if (position in groupedFriends.indices) {
            val item = groupedFriends[position]
            if (item is String) {
                return item
            }
        }
        return null
    }

    override fun getItemViewType(position: Int): Int {
        return when (groupedFriends[position]) {
            is String -> TYPE_HEADER
            is Friend -> TYPE_FRIEND
            else -> throw IllegalArgumentException("Unknown view type at position $position")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_letter_header, parent, false)
                LetterViewHolder(view)
            }
            TYPE_FRIEND -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_friend, parent, false)
                FriendViewHolder(view, onItemClick, onAvatarClick)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    /**
     * 设置高亮显示的字母
     */
    fun setHighlightedLetter(letter: String) {
        // Skips the full rebind when the letter is unchanged, since any friend row may change
        // color.
        if (highlightedLetter != letter) {
            highlightedLetter = letter
            notifyDataSetChanged()
        }
    }

    /**
     * 获取指定位置项所属的字母
     */
    private fun getItemLetter(position: Int): String? {
        // 向前查找最近的字母分类
        if (position !in groupedFriends.indices) return null
        // Walks backwards to the nearest header. For position 2 in ["A", f2, f3] it checks f3,
        // then f2, then returns "A". The work grows with the row's distance from its header and is
        // paid on every bind.
        for (i in position downTo 0) {
            val c = groupedFriends[i]
            if (c is String) return c
        }
        return null
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is LetterViewHolder -> {
                val letter = groupedFriends[position] as String
                holder.bind(letter)
            }
            is FriendViewHolder -> {
                val friend = groupedFriends[position] as Friend
                val currentLetter = getItemLetter(position)
                // A friend row always has a header above it, so currentLetter is non-null here and
                // a null highlightedLetter never matches.
                val shouldHighlight = currentLetter == highlightedLetter
                holder.bind(friend, shouldHighlight)
            }
        }
    }

    override fun getItemCount(): Int = groupedFriends.size

    /**
     * 好友项ViewHolder
     */
    class FriendViewHolder(
        itemView: View,
        private val onItemClick: (Friend) -> Unit,
        private val onAvatarClick: ((Friend) -> Unit)?
    ) : RecyclerView.ViewHolder(itemView) {

        private val tvAvatarText: TextView = itemView.findViewById(R.id.tvAvatarText)
        private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val tvRemark: TextView? = itemView.findViewById(R.id.tvRemark) // 可选
        private val tvUserId: TextView = itemView.findViewById(R.id.tvUserId)

        fun bind(friend: Friend, isHighlighted: Boolean = false) {
            // 获取显示信息
            val nickname = friend.friendUser.nickname
            val remarkName = friend.friendUser.remarkName
            val faceURL = friend.friendUser.faceURL
            val userID = friend.friendUser.userID

            // 设置头像
            if (faceURL.isNotEmpty()) {
                // 有头像URL，加载网络图片
                ivAvatar.load(faceURL) {
                    transformations(CircleCropTransformation())
                    placeholder(R.drawable.bg_avatar_placeholder)
                    error(R.drawable.bg_avatar_placeholder)
                }
                // Hides the text fallback so a recycled row that showed it earlier does not cover
                // the loaded image.
                tvAvatarText.visibility = View.GONE
            } else {
                // 没有头像URL，显示昵称首字符
                val displayName = PinyinUtils.getDisplayName(nickname, remarkName)
                // Takes the first UTF-16 character of the display name, or "?" when it is empty.
                val avatarText = if (displayName.isNotEmpty()) displayName.substring(0, 1) else "?"
                tvAvatarText.text = avatarText
                tvAvatarText.visibility = View.VISIBLE

                // 清空图片，显示背景
                ivAvatar.load(R.drawable.bg_avatar_placeholder)
            }

            // 显示名称
            val displayName = PinyinUtils.getDisplayName(nickname, remarkName)
            if (friend.friendUser.userType == 2) {
                // 是AI助手，直接取DkclawManager里的最新状态
                val robotId = DkclawManager.getRobotAccount(itemView.context)
                // Status is read at bind time, so it changes only when the row is rebound. A row
                // shows online only when its userID equals the stored robot account and the status
                // is 1. Any other userType 2 friend shows offline.
                val currentOnlineStatus = DkclawManager.getRobotOnlineStatus(itemView.context)
                
                // 用拿到的最新在线状态决定后面带什么状态标签
                val statusText = if (userID == robotId && currentOnlineStatus == 1) "在线" else "离线"
                tvName.text = buildRobotNameText(displayName, statusText)
            } else if (remarkName.isNotEmpty()) {
                // With a remark name present, the nickname is appended in parentheses after the
                // display name.
                tvName.text = "$displayName ($nickname)"
            } else {
                tvName.text = displayName
            }

            // 设置高亮
            if (isHighlighted) {
                // Both branches set a color so a recycled row never keeps a stale highlight.
                tvName.setTextColor(0xFF6E5CE6.toInt())  // 紫色高亮
            } else {
                tvName.setTextColor(0xFF000000.toInt())  // 黑色普通
            }

            // 显示备注（如果存在）
            val remark = friend.remark
            // tvRemark may be absent from the layout, so every access to it is null-safe.
            if (tvRemark != null && !remark.isNullOrEmpty()) {
                tvRemark.visibility = View.VISIBLE
                tvRemark.text = friend.remark
            } else {
                tvRemark?.visibility = View.GONE
            }

            // 隐藏userID
            tvUserId.text = ""
            tvUserId.visibility = View.GONE

            // 点击事件
            itemView.setOnClickListener {
                // Listeners are reassigned on every bind so a recycled holder reports the friend
                // it currently shows.
                onItemClick(friend)
            }

            // 头像点击事件
            ivAvatar.setOnClickListener {
                // Because the avatar views have their own listeners, taps on them do not reach the
                // row's onItemClick, even when onAvatarClick is null.
                onAvatarClick?.invoke(friend)
            }

            tvAvatarText.setOnClickListener {
                onAvatarClick?.invoke(friend)
            }
        }

        /**
         * Composes the name, a space, an optional icon and a status suffix. With displayName "Bot"
         * and an icon present, the icon span covers index 4 to 5 and the status " (在线)" covers 5
         * to 10.
         */
        private fun buildRobotNameText(displayName: String, onlineText: String): CharSequence {
            val ssb = SpannableStringBuilder()
            ssb.append(displayName).append(" ")
            
            // 机器人图标放在名字后面
            val icon = ContextCompat.getDrawable(itemView.context, R.drawable.smart_toy_24px)
            if (icon != null) {
                // 14dp converted to pixels, for example 28 at density 2.0.
                val size = (14 * itemView.context.resources.displayMetrics.density).toInt()
                // Mutating first keeps the tint from changing other users of the same drawable
                // resource.
                icon.mutate()
                icon.setTint(if (onlineText == "在线") 0xFF34C759.toInt() else 0xFF9E9E9E.toInt())
                icon.setBounds(0, 0, size, size)
                val start = ssb.length
                // A placeholder space is appended for the ImageSpan to draw over.
                ssb.append(" ")
                ssb.setSpan(ImageSpan(icon, ImageSpan.ALIGN_CENTER), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            
            val statusStart = ssb.length
            ssb.append(" ($onlineText)")
            
            // 辅助字颜色和样式
            val color = if (onlineText == "在线") 0xFF34C759.toInt() else 0xFF999999.toInt()
            // The color and the 0.78 relative size cover only the status suffix, from statusStart
            // to the end of the text.
            ssb.setSpan(ForegroundColorSpan(color), statusStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(RelativeSizeSpan(0.78f), statusStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            
            return ssb
        }
    }

    /**
     * 字母头部ViewHolder
     */
    class LetterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvLetter: TextView = itemView.findViewById(R.id.tvLetter)

        fun bind(letter: String) {
            // Shows the header key, either a letter or "#".
            tvLetter.text = letter
        }
    }
}
