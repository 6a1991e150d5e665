/*
 * Shows nearby users through ListAdapter, which diffs each submitted list with DIFF off the main
 * thread and rebinds only rows that changed. Each row shows name, gender icon, distance and
 * avatar, and both the row and its apply button call the same onClick with that user.
 */
package com.example.dkchat.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.CircleCropTransformation

import com.example.dkchat.R
import com.example.dkchat.databinding.ItemNearbyUserBinding
import com.example.dkchat.network.NearbyUser

import java.util.Locale

/**
 * 附近的人列表，点击条目或加好友按钮回调 onClick
 */
class NearbyUserAdapter(
    private val onClick: (NearbyUser) -> Unit
) : ListAdapter<NearbyUser, NearbyUserAdapter.NearbyUserViewHolder>(DIFF) {

    companion object {
        /**
         * Rows are the same user when userId matches; contents are compared with equals, so any
         * changed property rebinds the row.
         */
        private val DIFF = object : DiffUtil.ItemCallback<NearbyUser>() {
            override fun areItemsTheSame(oldItem: NearbyUser, newItem: NearbyUser) = oldItem.userId == newItem.userId
            override fun areContentsTheSame(oldItem: NearbyUser, newItem: NearbyUser) = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NearbyUserViewHolder {
        val binding = ItemNearbyUserBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return NearbyUserViewHolder(binding)
    }

    override fun onBindViewHolder(holder: NearbyUserViewHolder, position: Int) {
        val user = getItem(position)
        holder.bind(user)
        holder.binding.root.setOnClickListener { onClick(user) }
        holder.binding.btnApply.setOnClickListener { onClick(user) }
    }

    class NearbyUserViewHolder(val binding: ItemNearbyUserBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(user: NearbyUser) {
            // A null or blank name shows a fallback label.
            binding.tvName.text = user.name?.takeIf { it.isNotBlank() } ?: "未知用户"

            // 1 男 2 女，其他隐藏
            when (user.gender) {
                1 -> {
                    binding.ivGender.visibility = View.VISIBLE
                    binding.ivGender.setImageResource(R.drawable.male_24px)
                }
                2 -> {
                    binding.ivGender.visibility = View.VISIBLE
                    binding.ivGender.setImageResource(R.drawable.female_24px)
                }
                else -> binding.ivGender.visibility = View.GONE
            }

            // 距离单位为米
            val distance = user.distance
            // Below 1000 the value is truncated to whole meters, e.g. 850.7 gives "850米"; from
            // 1000 up it is shown in kilometers to one decimal, e.g. 1234 gives "1.2公里".
            binding.tvMeta.text = when {
                distance == null -> ""
                distance < 1000 -> "${distance.toInt()}米"
                else -> String.format(Locale.getDefault(), "%.1f公里", distance / 1000)
            }

            // The default avatar is shown while loading and when loading fails.
            binding.ivAvatar.load(user.faceUrl) {
                placeholder(R.drawable.ic_default_avatar)
                error(R.drawable.ic_default_avatar)
                transformations(CircleCropTransformation())
            }
        }
    }
}
