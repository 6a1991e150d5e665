/*
 * Holds one invite row's avatar, name and selection CheckBox. They are looked up once at
 * construction so that binding code and the check callbacks can reuse them.
 */
package com.example.dkchat

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class InviteFriendVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val avatar: ImageView = itemView.findViewById(R.id.ivAvatar)
    val name: TextView = itemView.findViewById(R.id.tvName)
    val cb: CheckBox = itemView.findViewById(R.id.cbSelect)
}
