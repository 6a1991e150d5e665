/*
 * Shows friends as forward targets in a RecyclerView, each row with a name, user ID, avatar and
 * selection checkbox. The caller supplies the list through setItems and the current selection
 * through setSelectedIDs, and only setSelectedIDs changes the selection set. Checkbox toggles and
 * row taps both call onItemClick, and for a toggle its boolean result decides whether the checkbox
 * state stays or is reverted.
 */
package com.example.dkchat.forward

import android.graphics.drawable.Drawable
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
import com.example.dkchat.model.Friend
import java.util.ArrayList
import java.util.LinkedHashSet

class ForwardFriendAdapter(
    private val onItemClick: (Friend) -> Boolean,
) : RecyclerView.Adapter<ForwardFriendAdapter.VH>() {

    private val items = ArrayList<Friend>()
    /**
     * User IDs the caller reports as selected, which onBindViewHolder reads to set each checkbox.
     */
    private val selected = LinkedHashSet<String>()

    fun setItems(data: List<Friend>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    fun setSelectedIDs(ids: Set<String>) {
        val old = selected.toSet()
        selected.clear()
        selected.addAll(ids)
        // 只刷新变化的项
        val changed = (old + ids).filter { old.contains(it) != ids.contains(it) }
        changed.forEach { id ->
            val pos = items.indexOfFirst { it.friendUser.userID == id }
            if (pos >= 0) notifyItemChanged(pos)
        }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        val tvAvatarText: TextView = itemView.findViewById(R.id.tvAvatarText)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvUserId: TextView = itemView.findViewById(R.id.tvUserId)
        val cb: CheckBox = itemView.findViewById(R.id.cbSelect)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_forward_friend, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val f = items[position]

        val nickName = f.friendUser.nickname
        val remarkName = f.friendUser.remarkName
        val displayName = remarkName.ifEmpty { nickName }

        // With remark "Bob" and nickname "Robert" this shows "Bob (Robert)", and with an empty
        // remark it shows only the nickname.
        val showText = if (remarkName.isNotEmpty()) "$remarkName ($nickName)" else displayName

        holder.tvName.text = showText
        holder.tvUserId.text = f.friendUser.userID

        holder.cb.visibility = View.VISIBLE
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        val buttonDrawable: Drawable? = ContextCompat.getDrawable(holder.itemView.context,
            R.drawable.selector_checkbox_circle_multi_select)
        holder.cb.buttonDrawable = buttonDrawable
        CompoundButtonCompat.setButtonTintList(holder.cb, null)
        // 避免重复回调（或 onItemClick 触发了 notify 导致回调触发）
        holder.cb.setOnCheckedChangeListener(null)
        holder.cb.isChecked = selected.contains(f.friendUser.userID)
        var listener: CompoundButton.OnCheckedChangeListener? = null

        // listener is a var declared beforehand so the lambda can register itself again when done.
        // The revert to !isChecked runs while the listener is detached, so it does not call
        // onItemClick a second time.
        listener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            // 立刻取消监听，防止重复触发
            holder.cb.setOnCheckedChangeListener(null)

            // 执行点击逻辑
            val ok = onItemClick(f)

            // 如果不允许选，按钮回弹
            if (!ok) {
                holder.cb.isChecked = !isChecked
            }

            // 恢复监听
            holder.cb.setOnCheckedChangeListener(listener)
        }

        holder.cb.setOnCheckedChangeListener(listener)

        val url = f.friendUser.faceURL?.trim()
        // Null, blank and GIF URLs all fall back to the letter avatar.
        if (!url.isNullOrEmpty() && !url.lowercase().endsWith(".gif")) {
            // 正常头像
            holder.tvAvatarText.visibility = View.GONE

            holder.ivAvatar.let { imageView ->
                // 使用 Coil 加载图片
                imageView.load(url) {
                    // 圆形裁剪
                    transformations(CircleCropTransformation())
                }
            }

        } else {

            // 用首字母做头像
            holder.tvAvatarText.visibility = View.VISIBLE
            holder.tvAvatarText.text = firstDisplayChar(displayName)

            // 给 ImageView 一个占位背景
            holder.ivAvatar.load(R.drawable.bg_avatar_placeholder)
        }

        // A row tap ignores onItemClick's result, so the checkbox changes only once the caller
        // calls setSelectedIDs.
        holder.itemView.setOnClickListener { onItemClick(f) }

    }

    /**
     * For example, "alice" gives "A", while "7up" and an empty name give "?".
     */
    private fun firstDisplayChar(name: String): String {
        if (name.isEmpty()) return "?"

        val ch = name.first()

        return if (ch.isLetter()) {
            ch.toString().uppercase()
        } else {
            "?"
        }
    }
}
