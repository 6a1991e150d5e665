/*
 * Shows a user's submitted reports in a RecyclerView, one card per ReportRecordData. setItems
 * replaces the whole backing list and rebinds every row. onBindViewHolder hands each record, plus
 * the image callback given at construction, to ReportViewHolder.bind. bind fills the text fields,
 * works out a status label and badge color, shows or hides the optional reply and note rows, and
 * rebuilds the thumbnail strip. Tapping a thumbnail passes that record's full URL list and the
 * tapped index back to the callback.
 */
package com.example.dkchat.ui.adapter

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.example.dkchat.R
import com.example.dkchat.network.ReportRecordData

class MyReportsAdapter(
    private val onImageClick: (List<String>, Int) -> Unit
) : RecyclerView.Adapter<MyReportsAdapter.ReportViewHolder>() {

    /**
     * This is the adapter's own list; setItems copies the elements in, so row positions only
     * change when setItems is called again.
     */
    private val items = mutableListOf<ReportRecordData>()

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: List<ReportRecordData>) {
        items.clear()
        items.addAll(list)
        // A full refresh rebinds every visible row with no per-item animation, which is why the
        // lint warning is suppressed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_report_record, parent, false)
        return ReportViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, onImageClick)
    }

    class ReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvReportType: TextView = itemView.findViewById(R.id.tvReportType)
        private val tvStatusBadge: TextView = itemView.findViewById(R.id.tvStatusBadge)
        private val tvDescription: TextView = itemView.findViewById(R.id.tvDescription)
        private val imagesContainer: LinearLayout = itemView.findViewById(R.id.imagesContainer)
        private val tvCreatedAt: TextView = itemView.findViewById(R.id.tvCreatedAt)
        private val tvHandlerReply: TextView = itemView.findViewById(R.id.tvHandlerReply)
        private val tvProcessNote: TextView = itemView.findViewById(R.id.tvProcessNote)

        fun bind(record: ReportRecordData, onImageClick: (List<String>, Int) -> Unit) {
            // Report Type
            val typeText = record.reportTypeText ?: when (record.reportType) {
                // These labels are used only when reportTypeText is null; an empty string from the
                // record is shown unchanged, because the elvis operator only tests for null.
                1 -> "举报用户"
                2 -> "举报消息"
                3 -> "举报群聊"
                4 -> "举报或建议"
                else -> "未知类型"
            }
            tvReportType.text = "举报类型：$typeText"

            // Status Badge
            val statusText = record.statusText?.trim()
            // The text is trimmed first, so a blank statusText also falls back to the numeric
            // status. Non-blank text is matched by keyword, top to bottom, and the first hit wins.
            // For example, "已受理" contains "受理" and becomes "已处理". Text with "拒绝" becomes "已驳回",
            // although numeric status 3 becomes "已拒绝". Text that matches nothing is shown as is,
            // with the fallback color.
            val (displayStatus, bgColor) = if (statusText.isNullOrEmpty()) {
                when (record.status) {
                    0 -> "处理中" to 0xFF007AFF.toInt()
                    1 -> "已处理" to 0xFF34C759.toInt()
                    2 -> "已驳回" to 0xFFFFC107.toInt()
                    3 -> "已拒绝" to 0xFFFFC107.toInt()
                    else -> "未知状态" to 0xFF8E8E93.toInt()
                }
            } else {
                when {
                    statusText.contains("未处理") || statusText.contains("待处理") -> "处理中" to 0xFF007AFF.toInt()
                    statusText.contains("处理中") -> "处理中" to 0xFF007AFF.toInt()
                    statusText.contains("已处理") || statusText.contains("完成") || statusText.contains("受理") -> "已处理" to 0xFF34C759.toInt()
                    statusText.contains("已驳回") || statusText.contains("驳回") || statusText.contains("拒绝") -> "已驳回" to 0xFFFFC107.toInt()
                    else -> statusText to 0xFF8E8E93.toInt()
                }
            }

            tvStatusBadge.text = displayStatus
            // Dynamically change background color of badge
            val background = tvStatusBadge.background?.mutate()
            if (background is GradientDrawable) {
                background.setColor(bgColor)
            }

            // Description
            tvDescription.text = record.description ?: ""

            // Created At
            tvCreatedAt.text = "创建时间：${record.createdAt ?: ""}"

            // Handler Reply
            if (record.handlerReply.isNullOrBlank()) {
                // Both branches set visibility because holders are recycled, and a row hidden for
                // one record must reappear for the next.
                tvHandlerReply.visibility = View.GONE
            } else {
                tvHandlerReply.visibility = View.VISIBLE
                tvHandlerReply.text = "处理回复：${record.handlerReply}"
            }

            // Process Note
            if (record.processNote.isNullOrBlank()) {
                tvProcessNote.visibility = View.GONE
            } else {
                tvProcessNote.visibility = View.VISIBLE
                tvProcessNote.text = "处理结果：${record.processNote}"
            }

            // Images
            imagesContainer.removeAllViews()
            val urls = record.imageUrls ?: emptyList()
            for ((index, url) in urls.withIndex()) {
                val iv = ImageView(itemView.context)
                // 72 dp is converted to pixels, so at density 2.0 each thumbnail is 144 px square.
                // The 8 dp gap (16 px) is added only from the second image on, so the strip has no
                // leading margin.
                val size = (72 * itemView.resources.displayMetrics.density).toInt()
                val params = LinearLayout.LayoutParams(size, size)
                if (index > 0) {
                    params.leftMargin = (8 * itemView.resources.displayMetrics.density).toInt()
                }
                iv.layoutParams = params
                iv.scaleType = ImageView.ScaleType.CENTER_CROP

                // Load image with Coil
                val request = ImageRequest.Builder(iv.context)
                    .data(url)
                    .target(iv)
                    .placeholder(R.drawable.bg_avatar_placeholder)
                    .error(R.drawable.bg_avatar_placeholder)
                    .build()
                Coil.imageLoader(iv.context).enqueue(request)

                iv.setOnClickListener {
                    // The whole list is passed with the index, so the receiver can open a viewer
                    // starting at the tapped image.
                    onImageClick(urls, index)
                }
                imagesContainer.addView(iv)
            }
        }
    }
}
