/*
 * Progress callback that passes position and duration to the adapter only for the resource
 * matching this message.
 */
package com.example.dkchat.ui.favorite

class AudioProgressListener(
    private val messageId: String,
    private val holder: FavoriteMessageAdapter.ViewHolder,
    private val adapter: FavoriteMessageAdapter
) : (String, Long, Long) -> Unit {
    override fun invoke(resourceId: String, currentPosition: Long, duration: Long) {
        if (resourceId == messageId) {
            // post runs the update on the view's UI thread.
            holder.itemView.post { adapter.updateProgress(holder, currentPosition, duration) }
        }
    }
}
