/*
 * Binds a mutable list of blocked UserInfo records to rows that show an avatar, a display name, an
 * optional remark and the time of blocking, each with a remove button. onBindViewHolder reads
 * blackInfo fields first and falls back to the user's own fields. It also asks FriendUtils for a
 * friend remark; when one exists, it wraps the name and hides the separate remark line. The remove
 * button reports the bound item and its position through onRemoveClick. setItems and removeAt
 * change the list passed to the constructor in place rather than a copy.
 */
package com.example.dkchat.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.CircleCropTransformation

import com.example.dkchat.R
import com.example.dkchat.utils.FriendUtils

import io.openim.android.sdk.models.UserInfo

import java.util.Locale

/**
 * 黑名单列表适配器：展示被拉黑用户的昵称、备注与拉黑时间，并提供移除按钮。
 *
 * 好友备注通过 FriendUtils 获取并拼接到名称中。
 */
class BlacklistAdapter(
    private val items: MutableList<UserInfo>
) : RecyclerView.Adapter<BlacklistAdapter.VH>() {

    // onRemoveClick(info, adapterPosition)
    var onRemoveClick: ((UserInfo, Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_blacklist_user, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        // Any exception while reading blackInfo gives null, so the user's own nickname, then
        // userID, is used instead.
        var displayName = try {
            item.blackInfo?.nickname
        } catch (_: Throwable) {
            null
        }

        if (displayName.isNullOrEmpty()) {
            val nick = item.nickname
            displayName = if (!nick.isNullOrEmpty()) item.nickname else item.userID
        }

        val remark = FriendUtils.getRemarkName(item.userID ?: "")
        if (!remark.isNullOrEmpty()) {
            // With friend remark "Ann" and name "Bob", the row shows Ann(Bob).
            displayName = "$remark(${displayName ?: ""})"
        }

        holder.tvName.text = displayName ?: ""

        // 不展示账号
        holder.tvAccount.text = ""
        holder.tvAccount.visibility = View.GONE

        // 头像加载（兼容 GIF 跳过）
        val url = try {
            item.blackInfo?.faceURL ?: item.faceURL
        } catch (_: Throwable) {
            item.faceURL
        }.orEmpty()

        // Blank and GIF URLs both get the static placeholder instead of being loaded.
        if (url.isNotBlank() && !url.lowercase().endsWith(".gif")) {
            holder.ivAvatar.load(url) {
                transformations(CircleCropTransformation())
                placeholder(R.drawable.ic_default_avatar)
                error(R.drawable.ic_default_avatar)
            }
        } else {
            holder.ivAvatar.load(R.drawable.bg_avatar_placeholder)
        }

        // 已有好友备注时不再单独显示备注
        if (!remark.isNullOrEmpty()) {
            // Both branches set text and visibility because a recycled row keeps the state of its
            // previous item.
            holder.tvRemark.visibility = View.GONE
            holder.tvRemark.text = ""
        } else {
            val itemRemark = item.remark.orEmpty()
            if (itemRemark.isNotBlank()) {
                holder.tvRemark.visibility = View.VISIBLE
                holder.tvRemark.text = "备注：$itemRemark"
            } else {
                holder.tvRemark.visibility = View.GONE
                holder.tvRemark.text = ""
            }
        }

        // 拉黑时间（createTime）
        val rawCreateTime = try {
            item.blackInfo?.createTime
        } catch (_: Throwable) {
            null
        } ?: try {
            // When blackInfo gives no time, a declared createTime field is read by reflection from
            // the UserInfo object; any failure gives null and hides the time row.
            val f = item.javaClass.getDeclaredField("createTime").apply { isAccessible = true }
            f.get(item)
        } catch (_: Throwable) {
            null
        }
        val formattedBlackTime = formatCreateTimeAny(rawCreateTime)
        if (!formattedBlackTime.isNullOrBlank()) {
            holder.tvBlackTime.visibility = View.VISIBLE
            holder.tvBlackTime.text = "拉黑时间: $formattedBlackTime"
        } else {
            // The time row is hidden explicitly so a recycled row never shows a stale time.
            holder.tvBlackTime.visibility = View.GONE
        }

        holder.btnRemove.setOnClickListener {
            // 优先使用 bindingAdapterPosition，失效时回退到绑定时的 position
            val pos = holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: position
            // item is captured at bind time, so the callback receives the user shown in this row
            // even when the fallback position is used.
            onRemoveClick?.invoke(item, pos)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Replaces the contents in place and redraws every row.
     */
    fun setItems(newItems: List<UserInfo>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun removeAt(position: Int) {
        if (position in items.indices) {
            items.removeAt(position)
            notifyItemRemoved(position)
            // Rebinding the rows after the removed one refreshes the position that each click
            // listener falls back to.
            notifyItemRangeChanged(position, items.size - position)
        }
    }

    private fun formatCreateTimeAny(value: Any?): String? {
        if (value == null) return null
        return when (value) {
            is Long -> {
                // Values below 10^12 count as seconds: 1700000000 becomes 1700000000000 ms, while
                // a 13-digit millisecond value passes through unchanged.
                val ms = if (value < 1_000_000_000_000L) value * 1000 else value
                val sdf = java.text.SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                try {
                    sdf.format(java.util.Date(ms))
                } catch (_: Throwable) {
                    value.toString()
                }
            }

            is Int -> {
                var ms = value.toLong()
                // An Int never reaches 10^12, so it is always scaled from seconds.
                ms *= if (ms < 1_000_000_000_000L) 1000 else 1
                val sdf = java.text.SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                try {
                    sdf.format(java.util.Date(ms))
                } catch (_: Throwable) {
                    value.toString()
                }
            }

            is Double -> {
                // The Double is truncated to a whole number before the same
                // seconds-or-milliseconds check.
                var ms = value.toLong()
                ms *= if (ms < 1_000_000_000_000L) 1000 else 1
                val sdf = java.text.SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                try {
                    sdf.format(java.util.Date(ms))
                } catch (_: Throwable) {
                    value.toString()
                }
            }

            is String -> {
                // Blank strings give null, which hides the time row; strings that are not all
                // digits are shown unchanged.
                if (value.isBlank()) null
                else if (value.all { it.isDigit() }) {
                    try {
                        val tsNum = value.toLong()
                        // Digit strings are judged by length instead: up to 10 digits means
                        // seconds. A string too long for a Long fails in toLong and is returned as
                        // is.
                        val ms = if (value.length <= 10) tsNum * 1000 else tsNum
                        val sdf = java.text.SimpleDateFormat(
                            "MM-dd HH:mm",
                            Locale.getDefault()
                        )
                        sdf.format(java.util.Date(ms))
                    } catch (_: Throwable) {
                        value
                    }
                } else value
            }

            else -> value.toString()
        }
    }

    /**
     * Holds the row's views, each looked up once by id from item_blacklist_user.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
        val tvAccount: TextView = itemView.findViewById(R.id.tvAccount)
        val tvRemark: TextView = itemView.findViewById(R.id.tvRemark)
        val tvBlackTime: TextView = itemView.findViewById(R.id.tvBlackTime)
        val btnRemove: ImageButton = itemView.findViewById(R.id.btnRemove)
    }
}
