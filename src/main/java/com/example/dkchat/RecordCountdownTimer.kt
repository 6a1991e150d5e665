/*
 * Enforces a 60-second limit on a voice recording and ticks once per second. Each tick shows the
 * whole seconds left. In the last ten seconds it also gives a haptic tap on the release-to-send
 * button. On finish it passes the shared recording state, held in Ref wrappers so it is shared
 * with the code that created the timer, to ChatActivity.autoFinishRecordingAndSend.
 */
package com.example.dkchat

import android.animation.ValueAnimator
import android.media.MediaRecorder
import android.os.CountDownTimer
import android.os.Handler
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class RecordCountdownTimer(
    private val recordCountdownText: TextView,
    private val btnReleaseToSend: Button,
    private val audioOutputPath: Ref.ObjectRef<String?>,
    private val activity: ChatActivity,
    private val recordStatusText: TextView,
    private val isRecordingAudio: Ref.BooleanRef,
    private val amplitudeHandler: Ref.ObjectRef<Handler?>,
    private val amplitudeRunnable: Ref.ObjectRef<Runnable?>,
    private val mediaRecorder: Ref.ObjectRef<MediaRecorder?>,
    private val recordOverlay: View,
    private val recordStatusContainer: LinearLayout,
    private val cancelIsHighlighted: Ref.BooleanRef,
    private val btnCancelSend: Button,
    private val cancelExpandedPaddingH: Int,
    private val cancelDefaultPaddingH: Int,
    private val cancelPaddingAnimator: Ref.ObjectRef<ValueAnimator?>,
) : CountDownTimer(60_000L, 1_000L) {
    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates. For example, 9,999 ms left shows "9s" and 10,400 ms shows
        // "10s".
        val remainingSeconds = (millisUntilFinished / 1000).toInt()
        recordCountdownText.text = "${remainingSeconds}s"
        // Taps on each tick whose whole-second value is 10 or less, so the tapping continues until
        // onFinish.
        if (remainingSeconds <= 10) {
            btnReleaseToSend.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) // 倒数10秒发出“哒哒”震动
        }
    }

    /**
     * The timer itself never touches the recorder, overlay or cancel button; it only forwards them
     * here.
     */
    override fun onFinish() {
        ChatActivity.autoFinishRecordingAndSend(
            audioOutputPath,activity,recordStatusText,recordCountdownText,isRecordingAudio,amplitudeHandler,amplitudeRunnable,mediaRecorder,recordOverlay,btnReleaseToSend,recordStatusContainer,cancelIsHighlighted,btnCancelSend,cancelExpandedPaddingH,cancelDefaultPaddingH,cancelPaddingAnimator)
    }
}
