/*
 * Sends the registration request off the main thread. When the server answers code 10000, it reads
 * the DK number and account from the response map, shows a toast, and goes on to
 * autoLoginAfterRegister with the plain password. A missing account sends the user to
 * LoginActivity. A failed response or exception only shows a toast and leaves the form open.
 */
package com.example.dkchat

import android.content.Intent
import android.widget.Button
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RegisterActivity.submitRegister(
    password: String,
    btnRegister: Button,
    nickname: String,
    md5Pwd: String,
    phoneNumber: String,
    verifyCode: String
) {
    try {
        val resp = withContext(Dispatchers.IO) { RegisterActivityRegisterRequest(this@submitRegister, nickname, md5Pwd, phoneNumber, verifyCode).send() }
        // Success needs both an HTTP 2xx and body code 10000; anything else, including a null
        // body, counts as failure.
        if (resp.isSuccessful && resp.body()?.code == 10000) {
            val dataDyn = resp.body()?.data
            val dataMap = dataDyn as? Map<String, Any?>
            var dkNumber = dataMap?.get("dkNumber") as? String
            // Falls back to toString so that a non-string value, such as a number, still gives
            // text.
            if (dkNumber == null) dkNumber = (dataMap?.get("dkNumber")?.toString())

            // DK号不再作为登录账号使用，仅供展示
            var account = dataMap?.get("account") as? String
            if (account == null) account = (dataMap?.get("account")?.toString())

            val msg = if (!dkNumber.isNullOrBlank()) {
                "注册成功，您的 DK 号为：$dkNumber\n正在为您自动登录..."
            } else {
                "注册成功，正在为您自动登录..."
            }
            ToastUtils.showToast(this@submitRegister, msg)
            
            // 注册成功后自动登录，使用注册返回的account字段
            if (!account.isNullOrBlank()) {
                FileLogger.i("RegisterActivity", "注册后自动登录: account=${account} 使用注册返回account")
                autoLoginAfterRegister(password, account)
            } else {
                ToastUtils.showToast(this@submitRegister, "注册成功，但返回的账号为空")
                // 返回的账号为空时跳转到登录页
                startActivity(Intent(this@submitRegister, LoginActivity::class.java))
                finish()
            }
        } else {
            ToastUtils.showToast(this@submitRegister, "注册失败")
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not shown as a network error.
        throw e
    } catch (e: Exception) {
        ToastUtils.showToast(this@submitRegister, "网络错误")
    } finally {
        // Runs on every path, including cancellation, so the register button is always enabled
        // again.
        btnRegister.isEnabled = true
    }
}
