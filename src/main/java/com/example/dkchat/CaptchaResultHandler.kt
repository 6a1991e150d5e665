/*
 * Passes a completed captcha result to the SMS send step, which runs in the activity's lifecycle
 * scope so a plain callback can start suspend work.
 */
package com.example.dkchat

import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

internal class CaptchaResultHandler(
    private val activity: LoginActivity,
    private val phoneNumber: String,
    private val etCode: EditText,
    private val btnSendCode: TextView
) : (LoginActivity.CaptchaResult) -> Unit {
    override fun invoke(result: LoginActivity.CaptchaResult) {
        // The coroutine is cancelled when the activity's lifecycle is destroyed.
        activity.lifecycleScope.launch {
            sendLoginSmsCode(phoneNumber, activity, result, etCode, btnSendCode)
        }
    }
}
