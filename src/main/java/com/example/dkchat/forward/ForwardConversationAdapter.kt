/*
 * Lists conversations as forward targets, and each row shows a name, a type label, an avatar and a
 * multi-select checkbox. setItems replaces the list, and setSelectedIDs fills the set of checked
 * IDs that binding reads. setCurrentConversationId marks one row as the current conversation. Both
 * row taps and checkbox toggles go to onItemClick. For a checkbox, its Boolean result decides
 * whether the new check state stays or is rolled back.
 */
package com.example.dkchat.forward

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.example.dkchat.R
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FriendUtils
import io.openim.android.sdk.models.ConversationInfo
import java.util.Locale

/**
 * onItemClick returns false to reject a checkbox change. Its result is ignored for row taps.
 */
class ForwardConversationAdapter(
    private val onItemClick: (ConversationInfo) -> Boolean
) : RecyclerView.Adapter<ForwardConversationAdapter.VH>() {

    /**
     * The IDs come from getItemId, which lets RecyclerView keep row views matched to conversations
     * across notifyDataSetChanged.
     */
    init {
        // 稳定ID
        setHasStableIds(true)
    }

    private val items = mutableListOf<ConversationInfo>()
    /**
     * Holds the conversation IDs shown as checked. The adapter only reads this set while binding
     * and never changes it itself.
     */
    private val selected = mutableSetOf<String>()
    private var currentConversationId: String? = null

    fun setItems(data: List<ConversationInfo>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    /** The row of a conversation in the shown list, which a search may have narrowed; -1 if not shown. */
    fun positionOf(conversationId: String?): Int = items.indexOfFirst { it.conversationID == conversationId }

    /**
     * This does not notify the adapter, so rows already on screen keep their old checks until the
     * next redraw.
     */
    fun setSelectedIDs(ids: Set<String>) {
        selected.clear()
        selected.addAll(ids)
    }

    fun setCurrentConversationId(currentConversationId: String?) {
        this.currentConversationId = currentConversationId
        notifyDataSetChanged()
    }

    /**
     * The ID is the hash of conversationID widened to Long. A row with no conversationID falls
     * back to its position.
     */
    override fun getItemId(position: Int): Long {
        val id = items[position].conversationID ?: return position.toLong()
        return id.hashCode().toLong()
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        val tvAvatarText: TextView = itemView.findViewById(R.id.tvAvatarText)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvSub: TextView = itemView.findViewById(R.id.tvSub)
        val cb: CheckBox = itemView.findViewById(R.id.cbSelect)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_forward_conversation, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val isCurrent = item.conversationID == currentConversationId
        var displayName = item.showName ?: ""
        var meta = ""
        // 1: 单聊
        if (item.conversationType == 1) {
            // When userID is missing, the peer comes from a conversation ID of the form si_A_B,
            // using whichever part is not the logged-in user. For example, si_u1_u2 with login u1
            // gives u2. Any other form, including IDs whose parts contain extra underscores, gives
            // null.
            val fromOpenId = item.userID ?: run {
                val cid = item.conversationID ?: ""
                if (cid.startsWith("si_")) {
                    val parts = cid.split("_")
                    if (parts.size == 3) parts[1].takeIf { it != OpenIMInitializer.getLoginUserID() } ?: parts[2] else null
                } else null
            }
            val openId = fromOpenId
            val remark = openId?.let { FriendUtils.getRemarkName(it) }
            // If no friend is found, the nickname falls back to the conversation's showName.
            val nickname = openId?.let { FriendUtils.findFriendByUserID(it)?.friendUser?.nickname } ?: displayName
            displayName = remark?.takeIf { it.isNotBlank() } ?: displayName
            // A non-blank remark replaces the name. When it also differs from the nickname, both
            // are shown, so remark Boss with nickname Tom gives "Boss (Tom)".
            if (!remark.isNullOrBlank() && !nickname.isNullOrBlank() && remark != nickname) {
                displayName = "$remark ($nickname)"
            }
        }
        holder.tvName.text = displayName
        // 1: 单聊, 3: 群聊
        if (item.conversationType == 1) meta = "单聊"
        if (item.conversationType == 3) meta = "群聊"
        // Builds labels such as "单聊 · 当前会话" or, when the type is neither 1 nor 3, just "当前会话".
        if (isCurrent) {
            meta = if (meta.isNotEmpty()) "$meta · 当前会话" else "当前会话"
        }
        if (meta.contains("当前会话")) {
            val spannable = SpannableString(meta)
            val start = meta.indexOf("当前会话")
            // The highlighted label is four characters long, so its span ends four characters
            // after its start.
            val end = start + 4
            if (start >= 0) {
                val color = Color.parseColor("#6E5CE6")
                spannable.setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            holder.tvSub.text = spannable
        } else {
            holder.tvSub.text = meta
        }

        // 显示复选框并支持多选
        holder.cb.visibility = View.VISIBLE
        // 使用AppCompat兼容并设置圆形选择器
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        holder.cb.buttonDrawable = ContextCompat.getDrawable(holder.itemView.context, R.drawable.selector_checkbox_circle_multi_select)
        // 清除AppCompat默认的tint
        CompoundButtonCompat.setButtonTintList(holder.cb, null)
        // The listener is removed before isChecked is set, so restoring state on a recycled view
        // does not call onItemClick.
        holder.cb.setOnCheckedChangeListener(null)
        holder.cb.isChecked = selected.contains(item.conversationID)
        // 视觉状态
        holder.itemView.isClickable = true
        holder.itemView.isEnabled = true
        holder.cb.isClickable = true
        holder.cb.isEnabled = true

        lateinit var listener: CompoundButton.OnCheckedChangeListener
        // During the callback the listener detaches itself, so rolling the check back does not
        // fire it again. lateinit lets the lambda refer to itself.
        listener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            holder.cb.setOnCheckedChangeListener(null)
            val allow = onItemClick(item)
            if (!allow) {
                holder.cb.isChecked = !isChecked
            }
            holder.cb.setOnCheckedChangeListener(listener)
        }
        holder.cb.setOnCheckedChangeListener(listener)
        // A row tap only calls onItemClick and does not toggle the checkbox. The caller has to
        // update the selection and refresh the list.
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }

        // A missing or blank URL, or a GIF URL, falls back to the letter avatar.
        val url = item.faceURL?.trim()
        if (!url.isNullOrEmpty() && !url.lowercase(Locale.ROOT).endsWith(".gif")) {
            holder.tvAvatarText.visibility = View.GONE
            // The tag holds the last loaded URL, so rebinding the same URL skips the reload.
            if (holder.ivAvatar.tag as? String != url) {
                holder.ivAvatar.load(url) {
                    transformations(CircleCropTransformation())
                    error(R.drawable.bg_avatar_placeholder)
                    size(120, 120)
                }
                holder.ivAvatar.tag = url
            }
        } else {
            // Reads the name already set on tvName, so a remark takes priority here as well.
            holder.tvAvatarText.text = firstDisplayChar(holder.tvName.text?.toString())
            holder.tvAvatarText.visibility = View.VISIBLE
            holder.ivAvatar.load(R.drawable.bg_avatar_placeholder)
            holder.ivAvatar.tag = null
        }
    }

    /**
     * Takes the first code point, so a surrogate pair such as an emoji stays whole. A
     * single-character letter is uppercased, and a null or blank name gives "#".
     */
    private fun firstDisplayChar(name: String?): String {
        val raw = name ?: ""
        if (raw.isBlank()) return "#"
        val cp = raw.codePointAt(0)
        val ch = String(Character.toChars(cp))
        return if (ch.length == 1 && Character.isLetter(ch[0])) ch.uppercase(Locale.getDefault()) else ch
    }
}
