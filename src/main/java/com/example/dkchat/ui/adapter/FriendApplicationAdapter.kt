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
 * 收到的好友申请列表：申请人头像、昵称、ID、附言与时间，同意 / 拒绝 / 拉黑。
 */
class FriendApplicationAdapter(
    private val items: ArrayList<FriendApplicationInfo>,
    private val listener: Listener
) : RecyclerView.Adapter<FriendApplicationAdapter.VH>() {

    interface Listener {
        fun onAccept(userId: String, item: FriendApplicationInfo, position: Int)
        fun onRefuse(userId: String, item: FriendApplicationInfo, position: Int)
        fun onBlacklist(userId: String, item: FriendApplicationInfo, position: Int, avatarView: View)
    }

    class VH(val binding: ItemFriendApplicationBinding) : RecyclerView.ViewHolder(binding.root)

    fun setItems(list: List<FriendApplicationInfo>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun removeAt(position: Int) {
        if (position !in items.indices) return
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemFriendApplicationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val b = holder.binding
        val userId = item.fromUserID ?: ""
        b.tvNickname.text = item.fromNickname?.takeIf { it.isNotEmpty() } ?: userId
        b.tvUserId.text = "ID: $userId"
        b.tvReqMsg.text = item.reqMsg ?: ""
        b.tvTime.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(item.createTime))
        b.tvStatus.visibility = View.GONE
        val face = item.fromFaceURL.orEmpty()
        if (face.isNotBlank()) {
            b.ivAvatar.load(face) { transformations(CircleCropTransformation()) }
        } else {
            b.ivAvatar.setImageResource(R.drawable.ic_default_avatar)
        }
        // 以绑定时的位置回调；操作完成后列表会整体刷新
        b.btnAccept.setOnClickListener { listener.onAccept(userId, item, holder.bindingAdapterPosition) }
        b.btnRefuse.setOnClickListener { listener.onRefuse(userId, item, holder.bindingAdapterPosition) }
        b.btnBlacklist.setOnClickListener { listener.onBlacklist(userId, item, holder.bindingAdapterPosition, b.ivAvatar) }
    }
}
