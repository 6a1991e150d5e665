/*
 * Seek bar listener for one audio item that, while the user drags, shows the time at the thumb's
 * position in the current-time label.
 */
package com.example.dkchat.ui.favorite

import android.widget.SeekBar
import com.example.dkchat.utils.AudioPlayerManager

class AudioSeekBarListener(
    private val durationMillis: Long,
    private val holder: FavoriteMessageAdapter.ViewHolder,
    private val adapter: FavoriteMessageAdapter,
    private val audioPlayerManager: AudioPlayerManager,
    private val messageId: String
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // The seek bar progress is a percentage of the total duration
            val newPositionMillis = (progress.toLong() * durationMillis) / 100
            holder.tvCurrentTime.text = adapter.formatTime(newPositionMillis)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        val audioInfo = audioPlayerManager.getAudioInfo(messageId)
        // getAudioInfo may return null, which makes this comparison false so nothing changes.
        if (audioInfo?.playState == AudioPlayerManager.PlayState.PLAYING) {
            holder.seekBarAudio.isEnabled = true
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
