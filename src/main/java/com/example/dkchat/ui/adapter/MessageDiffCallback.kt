/*
 * Tells DiffUtil how the saved snapshot of messages maps onto the adapter's current list, matching
 * items by id.
 */
package com.example.dkchat.ui.adapter

import androidx.recyclerview.widget.DiffUtil

import io.openim.android.sdk.models.Message

class MessageDiffCallback(
    private val oldList: List<Message>,
    private val adapter: MessageAdapter
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size

    /**
     * The new list is read live from the adapter, so it must already hold the new messages while
     * the diff runs.
     */
    override fun getNewListSize(): Int = adapter.messages.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = adapter.messages[newItemPosition]
        // Prefer the client id; fall back to the server id when it is missing or blank
        val oldId = if (old.clientMsgID.isNullOrBlank()) old.serverMsgID else old.clientMsgID
        val newId = if (new.clientMsgID.isNullOrBlank()) new.serverMsgID else new.clientMsgID
        // If either message has no id, the two count as the same item only when they are the same
        // object.
        return if (oldId != null && newId != null) oldId == newId else old === new
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = adapter.messages[newItemPosition]
        // Only status and content type are compared, so changes to other fields do not mark an
        // item as changed.
        return old.status == new.status && old.contentType == new.contentType
    }
}
