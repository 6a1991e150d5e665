/*
 * Runs while the check-in circle is held on DayKeepActivity: after a 500 ms wait it sets
 * isLongPressActive, then once per second gives a 50 ms vibration and a scale pulse on
 * checkInCircle. It stops when the passed scope is no longer active, or after more than 10 s of
 * pulsing, when it shows the easter egg dialog and returns.
 */
package com.example.dkchat

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun DayKeepActivity.runLongPressCheckIn(scope: CoroutineScope) {
    delay(500L)
    isLongPressActive = true
    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    val startTime = System.currentTimeMillis()
    // Pulse once per second while held; after 10 s show the easter egg instead
    while (scope.isActive) {
        if (System.currentTimeMillis() - startTime > 10000) {
            showEasterEggDialog()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(50)
        }
        // The circle grows to 1.2 and then settles at 1.1 over 200 ms, so between pulses it stays
        // enlarged rather than going back to 1.0.
        checkInCircle.animate().scaleX(1.2f).scaleY(1.2f).setDuration(100).withEndAction {
            checkInCircle.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).start()
        }.start()
        delay(1000)
    }
}
