/*
 * Shows NearbyApplication rows in one of two layouts, chosen once by the mode given at
 * construction. In MODE_PENDING a row shows the approve/reject actions. Any other mode shows a
 * status label and, for status 0, a cancel button. submitList replaces the data and rebinds all
 * rows. onBindViewHolder first lets the holder fill its views, then wires the three button
 * callbacks to that row's item.
 */
package com.example.dkchat.ui.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

import com.example.dkchat.R
import com.example.dkchat.network.NearbyApplication

/**
 * mode is compared only against MODE_PENDING, so any other value, not just MODE_MINE, gets the
 * status/cancel layout.
 */
class NearbyApplicationAdapter(
    private val mode: Int,
    private val onApprove: (NearbyApplication) -> Unit,
    private val onReject: (NearbyApplication) -> Unit,
    private val onCancel: (NearbyApplication) -> Unit
) : RecyclerView.Adapter<NearbyApplicationAdapter.NearbyApplicationViewHolder>() {

    companion object {
        const val MODE_PENDING = 1
        const val MODE_MINE = 2
    }

    private val items = mutableListOf<NearbyApplication>()

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(data: List<NearbyApplication>) {
        items.clear()
        items.addAll(data)
        // A full refresh rebinds every visible row; there are no per-item change notifications.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NearbyApplicationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_nearby_application, parent, false)
        return NearbyApplicationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NearbyApplicationViewHolder, position: Int) {
        // Listeners are reassigned on every bind, so a recycled holder's buttons act on the
        // current item rather than the one it last showed. All three are set whichever action row
        // is visible.
        val item = items[position]
        holder.bind(item, mode)
        
        // Set listeners
        holder.btnApprove.setOnClickListener { onApprove(item) }
        holder.btnReject.setOnClickListener { onReject(item) }
        holder.btnCancelApply.setOnClickListener { onCancel(item) }
    }

    override fun getItemCount(): Int = items.size

    class NearbyApplicationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        private val tvName: TextView = itemView.findViewById(R.id.tvName)
        private val ivGender: ImageView = itemView.findViewById(R.id.ivGender)
        private val tvRemark: TextView = itemView.findViewById(R.id.tvRemark)
        private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)

        private val layoutPendingActions: LinearLayout = itemView.findViewById(R.id.layoutPendingActions)
        private val layoutMineActions: LinearLayout = itemView.findViewById(R.id.layoutMineActions)

        /**
         * These are public so the adapter can attach the per-item callbacks after bind.
         */
        val btnApprove: View = itemView.findViewById(R.id.btnApprove)
        val btnReject: View = itemView.findViewById(R.id.btnReject)
        val btnCancelApply: View = itemView.findViewById(R.id.btnCancelApply)

        fun bind(item: NearbyApplication, mode: Int) {
            // A null or blank name falls back to a placeholder label, just as remark and time do
            // below.
            tvName.text = item.name?.takeIf { it.isNotBlank() } ?: "未知用户"
            
            // Only 1 and 2 show an icon; null or any other value hides it, so a recycled row never
            // keeps a stale icon.
            when (item.gender) {
                1 -> {
                    ivGender.visibility = View.VISIBLE
                    ivGender.setImageResource(R.drawable.male_24px)
                }
                2 -> {
                    ivGender.visibility = View.VISIBLE
                    ivGender.setImageResource(R.drawable.female_24px)
                }
                else -> {
                    ivGender.visibility = View.GONE
                }
            }

            tvRemark.text = item.remark?.takeIf { it.isNotBlank() } ?: "来自附近的人"
            tvTime.text = item.createdAt?.takeIf { it.isNotBlank() } ?: ""

            // The avatar is cropped to a circle, and the placeholder drawable doubles as the error
            // image.
            val request = ImageRequest.Builder(ivAvatar.context)
                .data(item.faceUrl)
                .target(ivAvatar)
                .placeholder(R.drawable.ic_default_avatar)
                .error(R.drawable.ic_default_avatar)
                .transformations(CircleCropTransformation())
                .build()
            Coil.imageLoader(ivAvatar.context).enqueue(request)

            if (mode == MODE_PENDING) {
                layoutPendingActions.visibility = View.VISIBLE
                layoutMineActions.visibility = View.GONE
            } else {
                layoutPendingActions.visibility = View.GONE
                layoutMineActions.visibility = View.VISIBLE
                
                // Bind status
                val statusText = item.statusText?.takeIf { it.isNotBlank() } ?: when (item.status ?: 0) {
                    // A non-blank statusText wins; otherwise a null status is read as 0, so it
                    // shows the first label.
                    0 -> "待确认"
                    1 -> "已同意"
                    -1 -> "已拒绝"
                    else -> "未知状态"
                }
                // Null status also counts as 0 for the cancel check, so such a row gets the cancel
                // button.
                tvStatus.text = statusText

                // Action cancellation button is only visible for pending applications
                btnCancelApply.visibility = if ((item.status ?: 0) == 0) View.VISIBLE else View.GONE
            }
        }
    }
}
