/*
 * Handles a failed captcha: it shows the activity's formatted error, logs the raw error and
 * re-enables the send button with its default label.
 */
package com.example.dkchat

import android.widget.TextView

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils

internal class CaptchaErrorHandler(
    private val activity: LoginActivity,
    private val btnSendCode: TextView
) : (String?) -> Unit {
    override fun invoke(error: String?) {
        val errorMessage = activity.formatCaptchaError(error)
        ToastUtils.showToast(activity, errorMessage)
        FileLogger.w("LoginActivity", "图形验证码失败: $error")
        // This restores the button so the user can request a code again.
        btnSendCode.isEnabled = true
        btnSendCode.text = "发送验证码"
    }
}
