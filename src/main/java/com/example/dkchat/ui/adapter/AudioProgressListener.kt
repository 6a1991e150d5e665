/*
 * Passes one message's playback progress to its view holder, as a fraction and as raw positions.
 */
package com.example.dkchat.ui.adapter

class AudioProgressListener(
    private val messageId: String,
    private val holder: MessageAdapter.MessageViewHolder
) : (String, Long, Long) -> Unit {
    override fun invoke(listenerId: String, current: Long, total: Long) {
        // Ignores updates once the holder has been rebound to another message.
        if (listenerId == messageId && holder.boundMessageId == messageId) {
            // A zero or negative total gives 0 progress.
            val progress = if (total > 0) current.toFloat() / total.toFloat() else 0f
            holder.updateProgress(progress, current, total, true)
        }
    }
}
