/*
 * Starts audio recording on request. It first marks agreement in the shared flag, then either asks
 * for the microphone permission or passes every recording holder to
 * ChatActivity.startAudioCaptureInternal. The Ref holders are passed as-is, so anything the
 * starter stores in them is seen by every other holder of the same refs.
 */
package com.example.dkchat

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Handler
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.dkchat.ui.WaveformView
import kotlin.jvm.internal.Ref

class AudioCaptureStarter(
    private val isAgreed: Ref.BooleanRef,
    private val activity: ChatActivity,
    private val isRecordingAudio: Ref.BooleanRef,
    private val audioOutputPath: Ref.ObjectRef<String?>,
    private val mediaRecorder: Ref.ObjectRef<MediaRecorder?>,
    private val recordWaveform: WaveformView,
    private val amplitudeHandler: Ref.ObjectRef<Handler?>,
    private val amplitudeRunnable: Ref.ObjectRef<Runnable?>
) : () -> Unit {
    override fun invoke() {
        // This is set before the permission check, so it stays true even when this call returns
        // without recording.
        isAgreed.element = true
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), 1014)
            // Capture does not start in this call, and nothing here runs again when the result for
            // request code 1014 arrives.
            return
        }
        ChatActivity.startAudioCaptureInternal(activity, isRecordingAudio, audioOutputPath, mediaRecorder, recordWaveform, amplitudeHandler, amplitudeRunnable)
    }
}
