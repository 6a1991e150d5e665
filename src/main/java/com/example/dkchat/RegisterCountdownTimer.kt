/*
 * Counts down 60 seconds on the code button, showing whole seconds left (59,400 ms shows "59s"),
 * then re-enables it and restores its label.
 */
package com.example.dkchat

import android.os.CountDownTimer
import android.widget.TextView

class RegisterCountdownTimer(private val button: TextView) : CountDownTimer(60_000, 1_000) {
    override fun onTick(millisUntilFinished: Long) {
        button.text = "${millisUntilFinished / 1_000}s"
    }

    override fun onFinish() {
        button.isEnabled = true
        button.text = "发送验证码"
    }
}
