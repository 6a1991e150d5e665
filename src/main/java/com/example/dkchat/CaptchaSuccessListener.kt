/*
 * Turns the captcha client's success callback into either an onError message or a
 * RegisterActivity.CaptchaResult read from the result JSON. Once the JSON has been read, or has
 * failed to parse, it sets the activity's captchaCallbackTriggered flag and cancels any pending
 * notShownRunnable on captchaHandler before reporting.
 */
package com.example.dkchat

import com.alicom.gtcaptcha4.AlicomCaptcha4Client
import com.example.dkchat.utils.FileLogger
import org.json.JSONObject

/**
 * 图形验证码组件成功结果回调
 * @param onError   验证错误或解析失败，携带错误描述
 * @param onSuccess 验证成功，携带 CaptchaResult
 */
class CaptchaSuccessListener(
    private val onError: (String) -> Unit,
    private val activity: RegisterActivity,
    private val onSuccess: (RegisterActivity.CaptchaResult) -> Unit
) : AlicomCaptcha4Client.OnSuccessListener {

    override fun onSuccess(isValid: Boolean, resultJson: String) {
        // A rejected result is reported at once and leaves the activity's flag and pending
        // runnable untouched.
        if (!isValid) {
            onError("验证码错误")
            return
        }

        try {
            val json = JSONObject(resultJson)
            // getString throws if a key is missing or its value cannot be read as a string, so any
            // absent field ends up in the catch below.
            val lotNumber = json.getString("lot_number")
            val passToken = json.getString("pass_token")
            val genTime = json.getString("gen_time")
            val captchaOutput = json.getString("captcha_output")

            val result = RegisterActivity.CaptchaResult(
                lot_number = lotNumber,
                pass_token = passToken,
                gen_time = genTime,
                captcha_output = captchaOutput
            )
            FileLogger.d("RegisterActivity", "图形验证码成功，返回票据")
            activity.captchaCallbackTriggered = true
            // 安全地清理 runnable
            activity.notShownRunnable?.let {
                activity.captchaHandler.removeCallbacks(it)
                activity.notShownRunnable = null
            }
            onSuccess(result)
        } catch (e: Exception) {
            activity.captchaCallbackTriggered = true
            activity.notShownRunnable?.let {
                activity.captchaHandler.removeCallbacks(it)
                activity.notShownRunnable = null
            }
            onError("解析验证码结果失败")
        }
    }
}
