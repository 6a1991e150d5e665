/*
 * Shows a fixed list of strings in a RecyclerView, one bulleted row per string, inflated from
 * item_merge_summary. The list is taken once in the constructor, and the adapter has no method to
 * replace it, so its row count never changes.
 */
package com.example.dkchat.ui.reader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.R

class MergeSummaryAdapter(private val items: List<String>) :
    RecyclerView.Adapter<MergeSummaryAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder, so binding a recycled row does no view search.
         */
        val tvLine: TextView = itemView.findViewById(R.id.tvMergeLine)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_merge_summary, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val line = items[position]
        holder.tvLine.text = "• $line"
    }

    override fun getItemCount(): Int = items.size
}
