/*
 * Runs the step before an SMS code is sent. It checks the number on the server off the main thread
 * and stops with a toast and a re-enabled send button on a failed check, an unregistered number or
 * an exception. Otherwise it opens the native captcha, whose result handler goes on to send the
 * SMS and whose error handler restores the button.
 */
package com.example.dkchat

import android.widget.EditText
import android.widget.TextView

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkPhoneThenCaptcha(
    activity: LoginActivity,
    btnSendCode: TextView,
    phoneNumber: String,
    etCode: EditText
) {
    try {
        // The request runs on the IO dispatcher, and the code below resumes on the caller's
        // dispatcher to update the views.
        val checkResponse = withContext(Dispatchers.IO) {
            checkPhoneRequest(activity, phoneNumber)
        }

        val body = checkResponse.body()
        val code = body?.code
        // Success needs an HTTP 2xx status, a non-null body and code 10000, so HTTP 200 with code
        // 10001 is still treated as a failure.
        val isSuccess = checkResponse.isSuccessful && body != null && code == 10000
        if (!isSuccess) {
            ToastUtils.showToast(activity, "手机号检查失败")
            FileLogger.w("LoginActivity", "checkPhoneNumber失败: code=${body?.code} msg=${body?.msg}")
            btnSendCode.isEnabled = true
            btnSendCode.text = "发送验证码"
            return
        }

        // Only an explicit "false" blocks sending; a missing flag lets the flow continue
        val isRegistered = body?.data?.get("isRegistered") as? Boolean
        if (isRegistered == false) {
            ToastUtils.showToast(activity, "该手机号未注册，请先注册")
            FileLogger.i("LoginActivity", "手机号未注册, 阻止发送验证码")
            btnSendCode.isEnabled = true
            btnSendCode.text = "发送验证码"
            return
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ToastUtils.showToast(activity, "网络错误")
        FileLogger.e("LoginActivity", e.message.toString())
        btnSendCode.isEnabled = true
        btnSendCode.text = "发送验证码"
        return
    }

    ToastUtils.showToast(activity, "开始图形验证")
    FileLogger.d("LoginActivity", "开始图形验证流程")
    activity.startNativeCaptcha(
        phoneNumber,
        CaptchaResultHandler(activity, phoneNumber, etCode, btnSendCode),
        CaptchaErrorHandler(activity, btnSendCode)
    )
}
