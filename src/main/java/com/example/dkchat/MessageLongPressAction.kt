/*
 * Turns a long press on a message row into a call to the adapter's onMessageLongPress. The adapter
 * position becomes a message index by subtracting the header rows.
 */
package com.example.dkchat

import android.view.View

import androidx.recyclerview.widget.RecyclerView

internal class MessageLongPressAction(
    private val holder: AiChatActivity.AiChatAdapter.VH,
    private val headerOffset: Int,
    private val adapter: AiChatActivity.AiChatAdapter
) : (View, Boolean) -> Unit {
    override fun invoke(view: View, isRead: Boolean) {
        val vh = holder as AiChatActivity.AiChatAdapter.VH.Message
        val realPos = vh.bindingAdapterPosition
        // NO_POSITION and header rows are dropped; with headerOffset 1, adapter position 3 maps to
        // message 2.
        if (realPos != RecyclerView.NO_POSITION && realPos >= headerOffset) {
            adapter.onMessageLongPress.invoke(
                view,
                realPos - headerOffset,
                isRead
            )
        }
    }
}
