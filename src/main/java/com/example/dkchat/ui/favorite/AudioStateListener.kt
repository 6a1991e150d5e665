/*
 * Play-state callback that, for the matching message only, tells the adapter whether playback is
 * running, along with position and duration.
 */
package com.example.dkchat.ui.favorite

import com.example.dkchat.utils.AudioPlayerManager

class AudioStateListener(
    private val messageId: String,
    private val holder: FavoriteMessageAdapter.ViewHolder,
    private val adapter: FavoriteMessageAdapter
) : (String, AudioPlayerManager.PlayState, Long, Long) -> Unit {
    override fun invoke(resourceId: String, playState: AudioPlayerManager.PlayState, currentPosition: Long, duration: Long) {
        if (resourceId == messageId) {
            holder.itemView.post {
                // Every state other than PLAYING is passed as false.
                adapter.updateAudioUI(holder, playState == AudioPlayerManager.PlayState.PLAYING, currentPosition, duration)
            }
        }
    }
}
