/*
 * Sends the login SMS code after a passed captcha. It builds the request from the activity's
 * captchaId and the captcha result fields, then posts it on the IO dispatcher. On success it
 * focuses the code field and starts the button countdown. On a rejected response or an exception
 * it restores the send button, and it rethrows cancellation.
 */
package com.example.dkchat

import android.widget.EditText
import android.widget.TextView

import com.example.dkchat.network.SendLoginSmsReq
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendLoginSmsCode(
    phoneNumber: String,
    activity: LoginActivity,
    result: LoginActivity.CaptchaResult,
    etCode: EditText,
    btnSendCode: TextView
) {
    try {
        // The arguments are positional, so their order must match the SendLoginSmsReq constructor.
        val req = SendLoginSmsReq(
            phoneNumber,
            activity.captchaId,
            result.lot_number,
            result.captcha_output,
            result.pass_token,
            result.gen_time
        )

        val response = withContext(Dispatchers.IO) {
            sendLoginSmsRequest(activity, req)
        }

        if (response.isSuccessful && response.body()?.code == 10000) {
            ToastUtils.showToast(activity, "验证码已发送")
            etCode.requestFocus()
            activity.startCountdown(btnSendCode)
        } else {
            // The server's message is shown first, and the fallback is used when either the body
            // or its msg is null.
            val errorMsg = response.body()?.msg ?: "发送失败"
            ToastUtils.showToast(activity, errorMsg)
            btnSendCode.isEnabled = true
            btnSendCode.text = "发送验证码"
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ToastUtils.showToast(activity, "网络错误")
        FileLogger.e("LoginActivity", e.toString())
        btnSendCode.isEnabled = true
        btnSendCode.text = "发送验证码"
    }
}
