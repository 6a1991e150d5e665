/*
 * Shows a fixed add button at adapter position 0, followed by the custom emojis, so emoji index i
 * always sits at position i + 1. getItemViewType picks the row kind from the position,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder wires the callbacks and
 * loads the image with Coil. The list can be swapped in one step or incrementally, and both paths
 * keep the plus-one offset in their notify calls.
 */
package com.example.dkchat.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.dkchat.R
import com.example.dkchat.network.CustomEmoji

/**
 * onEmojiLongPress defaults to a no-op, and the long press is still consumed in that case.
 */
class CustomEmojiAdapter(
    private var emojiList: List<CustomEmoji>,
    private val onEmojiClick: (CustomEmoji) -> Unit,
    private val onAddEmojiClick: () -> Unit,
    private val onEmojiLongPress: (CustomEmoji) -> Unit = {} // 长按回调
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // These are the only values getItemViewType returns; any other type makes onCreateViewHolder
    // throw.
    companion object {
        private const val TYPE_ADD_BUTTON = 0
        private const val TYPE_EMOJI = 1
    }

    class AddEmojiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    
    class CustomEmojiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val emojiImageView: ImageView = itemView.findViewById(R.id.customEmojiImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ADD_BUTTON -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_add_emoji_button, parent, false)
                AddEmojiViewHolder(view)
            }
            TYPE_EMOJI -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_custom_emoji, parent, false)
                CustomEmojiViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AddEmojiViewHolder -> {
                holder.itemView.setOnClickListener {
                    onAddEmojiClick()
                }
            }
            is CustomEmojiViewHolder -> {
                val emoji = emojiList[position - 1] // 减1是因为第一个是添加按钮
                
                // 使用Coil加载网络图片
                holder.emojiImageView.load(emoji.url) {
                    placeholder(R.drawable.ic_emoji_placeholder)
                    error(R.drawable.ic_emoji_error)
                    // This asks Coil to size the image to 200 by 200 instead of using the image's
                    // full size.
                    size(200, 200)
                }
                
                holder.itemView.setOnClickListener {
                    onEmojiClick(emoji)
                }
                
                // 添加长按监听器
                holder.itemView.setOnLongClickListener {
                    onEmojiLongPress(emoji)
                    // Returning true consumes the long press, so a click is not also delivered.
                    true
                }
            }
        }
    }

    // The count is never zero, because an empty emoji list still shows the add button.
    override fun getItemCount(): Int = emojiList.size + 1 // +1 for add button

    fun updateEmojis(newEmojiList: List<CustomEmoji>) {
        emojiList = newEmojiList
        notifyDataSetChanged()
    }
    
    fun updateEmojisIncrementally(newEmojiList: List<CustomEmoji>) {
        val oldList = emojiList
        emojiList = newEmojiList
        
        // 如果新旧列表差异太大，直接全量刷新
        if (oldList.isEmpty() || Math.abs(oldList.size - newEmojiList.size) > oldList.size / 2) {
            notifyDataSetChanged()
            return
        }
        
        val oldSize = oldList.size
        val newSize = newEmojiList.size
        val minSize = kotlin.math.min(oldSize, newSize)
        val maxSize = kotlin.math.max(oldSize, newSize)
        
        // 更新已存在的项
        for (i in 0 until minSize) {
            // Positions present in both lists are compared by index only, so an insertion in the
            // middle reports every later row as changed rather than moved.
            if (oldList[i].id != newEmojiList[i].id || 
                oldList[i].url != newEmojiList[i].url ||
                oldList[i].sort != newEmojiList[i].sort) {
                notifyItemChanged(i + 1) // +1 for add button
            }
        }
        
        // 处理新增的项
        if (newSize > oldSize) {
            // Extra items count as appended after the last old emoji; for example, going from 10
            // to 14 inserts 4 rows starting at position 11.
            notifyItemRangeInserted(oldSize + 1, newSize - oldSize)
        }
        
        // 处理删除的项
        if (newSize < oldSize) {
            // Trailing rows are removed; for example, going from 10 to 7 removes 3 rows starting
            // at position 8.
            notifyItemRangeRemoved(newSize + 1, oldSize - newSize)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_ADD_BUTTON else TYPE_EMOJI
    }
}
