/*
 * Binds received friend requests into rows with sender name, ID, request message, time and avatar,
 * showing accept, refuse and blacklist buttons only while a request is pending. Button taps go to
 * the Listener with the sender ID, the item and its current adapter position, and the caller then
 * updates the list through setItems or removeAt. The items list passed in is the same object these
 * methods mutate.
 */
package com.example.dkchat.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.CircleCropTransformation

import com.example.dkchat.R
import com.example.dkchat.databinding.ItemFriendApplicationBinding

import io.openim.android.sdk.models.FriendApplicationInfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 收到的好友申请列表：同意 / 拒绝 / 拉黑
 */
class FriendApplicationAdapter(
    private val items: ArrayList<FriendApplicationInfo>,
    private val listener: Listener
) : RecyclerView.Adapter<FriendApplicationAdapter.VH>() {

    /**
     * Callbacks from the three action buttons; onBlacklist also receives the avatar view.
     */
    interface Listener {
        fun onAccept(userId: String, item: FriendApplicationInfo, position: Int)
        fun onRefuse(userId: String, item: FriendApplicationInfo, position: Int)
        fun onBlacklist(userId: String, item: FriendApplicationInfo, position: Int, avatarView: View)
    }

    class VH(val binding: ItemFriendApplicationBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(ItemFriendApplicationBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val b = holder.binding
        // A null sender ID becomes an empty string both in the text and in callbacks.
        val userId = item.fromUserID ?: ""

        b.tvNickname.text = item.fromNickname?.takeIf { it.isNotBlank() } ?: userId
        b.tvUserId.text = "ID: $userId"
        b.tvReqMsg.text = item.reqMsg.orEmpty()
        b.tvReqMsg.visibility = if (item.reqMsg.isNullOrBlank()) View.GONE else View.VISIBLE
        b.tvTime.text = if (item.createTime > 0) {
            // 小于 1e12 视为秒
            val ms = if (item.createTime < 1_000_000_000_000L) item.createTime * 1000 else item.createTime
            SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(ms))
        } else ""

        val url = item.fromFaceURL.orEmpty()
        // Blank URLs and URLs ending in .gif, checked case-insensitively, get the default avatar
        // instead of loading.
        if (url.isNotBlank() && !url.lowercase().endsWith(".gif")) {
            b.ivAvatar.load(url) {
                transformations(CircleCropTransformation())
                placeholder(R.drawable.ic_default_avatar)
                error(R.drawable.ic_default_avatar)
            }
        } else {
            b.ivAvatar.load(R.drawable.ic_default_avatar)
        }

        // 只有未处理（handleResult == 0）的申请显示操作按钮
        val pending = item.handleResult == 0
        // Only 1 and -1 get status text; 0 and any other value show none.
        b.tvStatus.text = when (item.handleResult) {
            1 -> "已同意"
            -1 -> "已拒绝"
            else -> ""
        }
        val actions = if (pending) View.VISIBLE else View.GONE
        b.btnAccept.visibility = actions
        b.btnRefuse.visibility = actions
        b.btnBlacklist.visibility = actions

        b.btnAccept.setOnClickListener { listener.onAccept(userId, item, holder.currentPosition(position)) }
        b.btnRefuse.setOnClickListener { listener.onRefuse(userId, item, holder.currentPosition(position)) }
        b.btnBlacklist.setOnClickListener {
            listener.onBlacklist(userId, item, holder.currentPosition(position), b.ivAvatar)
        }
    }

    override fun getItemCount(): Int = items.size

    fun setItems(newItems: List<FriendApplicationInfo>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun removeAt(position: Int) {
        // 列表可能已被重新拉取替换，越界时忽略
        if (position !in items.indices) return
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Prefers the holder's live position, which tracks insertions and removals made after binding,
     * and falls back to the bound position when the holder is no longer attached to the adapter.
     */
    private fun VH.currentPosition(fallback: Int): Int =
        bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: fallback
}
