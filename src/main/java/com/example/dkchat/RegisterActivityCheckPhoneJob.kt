/*
 * Checks a phone number before registration, then runs a graphical captcha and requests a register
 * SMS code. run() calls checkPhone on Dispatchers.IO, and only an HTTP success with body code
 * 10000 for a number not marked registered leads on to activity.startNativeCaptcha. The captcha's
 * success callback launches a coroutine in activity.lifecycleScope to send the SMS request, and on
 * success hands btnSendCode to activity.startCountdown. Every failure path, including the
 * captcha's onFail, shows a toast, logs through FileLogger and sets btnSendCode back to enabled
 * with its send-code label.
 */
package com.example.dkchat

import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.example.dkchat.network.CheckPhoneReq
import com.example.dkchat.network.SendRegisterSmsReq
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the inputs for one send-code attempt; api, captchaId and the captcha, countdown and
 * error-formatting helpers all come from the activity.
 */
internal class RegisterActivityCheckPhoneJob(
    private val activity: RegisterActivity,
    private val btnSendCode: TextView,
    private val phoneNumber: String,
    private val etCode: EditText
) {
    suspend fun run() {
        try {
            val response = withContext(Dispatchers.IO) {
                activity.api.checkPhone(CheckPhoneReq(phoneNumber))
            }
            val body = response.body()
            // A non-2xx status, a null body or any code other than 10000 ends here; the safe calls
            // in the log line cover the null-body case.
            if (!response.isSuccessful || body == null || body.code != 10000) {
                ToastUtils.showToast(activity, "手机号检查失败")
                FileLogger.w(
                    "RegisterActivity",
                    "checkPhoneNumber失败: code=${body?.code} msg=${body?.msg}"
                )
                btnSendCode.isEnabled = true
                btnSendCode.text = "发送验证码"
                return
            }
            // A null data map, a missing key or a non-Boolean value such as the string "true" all
            // count as not registered, so the flow goes on to the captcha.
            val isRegistered = body.data?.get("isRegistered") as? Boolean == true
            if (isRegistered) {
                ToastUtils.showToast(activity, "该手机号已注册，请直接登录")
                FileLogger.i("RegisterActivity", "手机号已注册, 阻止发送验证码")
                btnSendCode.isEnabled = true
                btnSendCode.text = "发送验证码"
                return
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine stops the job, rather than being caught
            // below as a network error that would toast and touch the button.
            throw e
        } catch (e: Exception) {
            ToastUtils.showToast(activity, "网络错误")
            FileLogger.e("RegisterActivity", "检查手机号网络异常${e}")
            btnSendCode.isEnabled = true
            btnSendCode.text = "发送验证码"
            return
        }
        // Reached only after a successful check of an unregistered number, because every failing
        // branch above returns early.
        ToastUtils.showToast(activity, "开始图形验证")
        FileLogger.d("RegisterActivity", "开始图形验证流程")
        activity.startNativeCaptcha(
            phoneNumber,
            onSuccess = { captchaResult ->
                activity.lifecycleScope.launch {
                    try {
                        val sendResponse = withContext(Dispatchers.IO) {
                            activity.api.sendRegisterSmsCode(
                                SendRegisterSmsReq(
                                    phoneNumber = phoneNumber,
                                    captchaId = activity.captchaId,
                                    lot_number = captchaResult.lot_number,
                                    captcha_output = captchaResult.captcha_output,
                                    pass_token = captchaResult.pass_token,
                                    gen_time = captchaResult.gen_time
                                )
                            )
                        }
                        val sendBody = sendResponse.body()
                        // On success the button is not restored here, because startCountdown
                        // receives it instead.
                        if (sendResponse.isSuccessful && sendBody?.code == 10000) {
                            ToastUtils.showToast(activity, "验证码已发送")
                            etCode.requestFocus()
                            activity.startCountdown(btnSendCode)
                        } else {
                            ToastUtils.showToast(activity, "发送失败")
                            btnSendCode.isEnabled = true
                            btnSendCode.text = "发送验证码"
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        ToastUtils.showToast(activity, "网络错误")
                        FileLogger.e("RegisterActivity", "发送验证码网络异常${e}")
                        btnSendCode.isEnabled = true
                        btnSendCode.text = "发送验证码"
                    }
                }
            },
            onFail = { messageText ->
                val friendlyMessage = activity.formatCaptchaError(messageText)
                ToastUtils.showToast(activity, friendlyMessage)
                FileLogger.w("RegisterActivity", "图形验证码失败: $messageText")
                btnSendCode.isEnabled = true
                btnSendCode.text = "发送验证码"
            }
        )
    }
}
