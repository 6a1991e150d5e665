/*
 * Shows a list of emoji strings as text cells, one per position with no extra rows, and reports
 * the tapped string through onEmojiClick. updateEmojis replaces the whole list and redraws all
 * rows without diffing.
 */
package com.example.dkchat.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.R

class EmojiAdapter(
    private var emojiList: List<String>,
    private val onEmojiClick: (String) -> Unit
) : RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder>() {

    class EmojiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val emojiTextView: TextView = itemView.findViewById(R.id.emojiText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_emoji, parent, false)
        return EmojiViewHolder(view)
    }

    /**
     * The listener captures this row's string at bind time, so a recycled view reports whatever
     * string it was last bound to.
     */
    override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
        val emoji = emojiList[position]
        holder.emojiTextView.text = emoji
        holder.itemView.setOnClickListener {
            onEmojiClick(emoji)
        }
    }

    override fun getItemCount(): Int = emojiList.size

    fun updateEmojis(newEmojiList: List<String>) {
        emojiList = newEmojiList
        notifyDataSetChanged()
    }
}
