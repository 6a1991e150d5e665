/*
 * Moves the last-selected highlight: it stores the ID from a SaveLastSelected action, then rebinds
 * the old and new rows with the payload listOf(6).
 */
package com.example.dkchat.ui.adapter

internal class LastSelectedHighlightUpdate(
    private val adapter: ConversationAdapter,
    private val action: ConversationAdapter.AdapterAction
) {
    fun update() {
        val oldLastSelected = adapter.lastSelectedConversationID
        // The cast throws for any other action type, so callers must pass SaveLastSelected.
        adapter.lastSelectedConversationID = (action as ConversationAdapter.AdapterAction.SaveLastSelected).id
        
        // 更新高亮状态
        val oldPosition = adapter.getPositionByConversationID(oldLastSelected)
        val newPosition = adapter.getPositionByConversationID(action.id)
        
        // Rows with a negative position are skipped; when the old and new rows are the same, that
        // row is notified twice.
        if (oldPosition >= 0) {
            adapter.notifyItemChanged(oldPosition, listOf(6))
        }
        if (newPosition >= 0) {
            adapter.notifyItemChanged(newPosition, listOf(6))
        }
    }
}
