/*
 * Logs in with the account returned by registration and the MD5 of the typed password, then saves
 * the session and starts IM login. On success it turns both expiry fields into second timestamps,
 * saves a UserInfo, fires a user-detail check and passes IM login to OpenIMInitializer, whose
 * callback decides where to go next. A failed response or any non-cancellation exception shows a
 * toast and replaces this screen with LoginActivity. A missing IM user ID or token goes straight
 * to MainActivity.
 */
package com.example.dkchat

import android.content.Intent
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.UserInfo
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.Hash
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RegisterActivity.autoLoginAfterRegister(password: String, account: String) {
    try {
        // 打印完全遮罩的密码与长度
        val masked = "*".repeat(password.length)
        FileLogger.i("RegisterActivity", "自动登录参数校验: account=${account} 原始密码预览=${masked} 长度=${password.length}")

        // 将用户输入的原始密码进行MD5
        val md5Password = Hash.md5(password)
        FileLogger.i("RegisterActivity", "自动登录密码MD5长度=${md5Password.length}")

        // 直接使用注册返回的account进行登录
        val respAcc = withContext(Dispatchers.IO) { fetchAccountLogin(this@autoLoginAfterRegister, account, md5Password) }
        val body = respAcc.body()
        val data = body?.data
        if (respAcc.isSuccessful && data != null) {
            val nowSec = (System.currentTimeMillis() / 1000).toInt()
            val expireDays = (data["jwtExpiresAtForDay"] as? Number)?.toInt() ?: 0
            // Zero or less means no expiry, a value of 1,000,000,000 or more is kept as a
            // timestamp, and anything else is a day count: 7 days at nowSec 1,700,000,000 gives
            // 1,700,604,800.
            val jwtExpiresAt = if (expireDays <= 0) 0 else if (expireDays >= 1_000_000_000) expireDays else (nowSec + expireDays * 86400)
            val imTokenExpiresRaw = (data["imTokenExpires"] as? Number)?.toLong() ?: 0L
            // For example, 1,700,000,000,000 ms becomes 1,700,000,000; 86,400 becomes now plus one
            // day; a value between 10^9 and 10^12 is kept as it is.
            val imTokenExpiresAt = when {
                imTokenExpiresRaw <= 0L -> 0L
                imTokenExpiresRaw >= 1_000_000_000_000L -> imTokenExpiresRaw / 1000L // 毫秒->秒
                imTokenExpiresRaw in 1L..1_000_000_000L -> System.currentTimeMillis() / 1000L + imTokenExpiresRaw // 剩余秒数->秒时间戳
                else -> imTokenExpiresRaw // 已是秒时间戳
            }
            val userInfo = UserInfo(
                account = account, // 使用注册返回的account
                imToken = (data["imToken"] as? String) ?: "",
                imTokenExpires = imTokenExpiresAt,
                jwtExpiresAtForDay = jwtExpiresAt,
                token = (data["token"] as? String) ?: "",
                username = (data["username"] as? String) ?: account
            )
            FileLogger.d("RegisterActivity", "保存用户信息: account=${account}, token=${userInfo.token?.take(10)}...")
            UserManager.saveUserInfo(this@autoLoginAfterRegister, userInfo)
            // 登录后触发一次用户详情查询
            FileLogger.i("RegisterActivity", "登录后触发用户详情查询(注册后自动登录)")
            // The result is only logged by AutoLoginVerifyCallback, so navigation does not wait
            // for it.
            UserManager.verifyUserToken(this@autoLoginAfterRegister, AutoLoginVerifyCallback)
            
            // 登录成功后，使用 OpenIM userID 或 account 进行 IM 登录
            val imUserId = (data["userID"] as? String)?.takeIf { it.isNotEmpty() } ?: account
            FileLogger.i("RegisterActivity", "准备 OpenIM 登录: userID=${imUserId} tokenLen=${(data["imToken"] as? String)?.length ?: 0}")
            if (!imUserId.isNullOrEmpty() && !userInfo.imToken.isNullOrEmpty()) {
                // On this path the starting of the next screen and finish() happen later, in
                // AutoLoginResultCallback.
                OpenIMInitializer.login(imUserId, userInfo.imToken!!, AutoLoginResultCallback(this@autoLoginAfterRegister))
            } else {
                FileLogger.e("RegisterActivity", "OpenIM 登录参数缺失: userID=${imUserId} imTokenLen=${userInfo.imToken?.length ?: 0}")
                ToastUtils.showToast(this@autoLoginAfterRegister, "登录成功，但IM登录参数缺失")
                startActivity(Intent(this@autoLoginAfterRegister, com.example.dkchat.MainActivity::class.java))
                finish()
            }
        } else {
            val msg = body?.msg ?: "登录失败"
            ToastUtils.showToast(this@autoLoginAfterRegister, msg)
            // 如果自动登录失败，跳转到登录页
            startActivity(Intent(this@autoLoginAfterRegister, LoginActivity::class.java))
            finish()
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not caught below, which would toast and open
        // LoginActivity.
        throw e
    } catch (e: Exception) {
        ToastUtils.showToast(this@autoLoginAfterRegister, "自动登录失败")
        // 如果自动登录失败，跳转到登录页
        startActivity(Intent(this@autoLoginAfterRegister, LoginActivity::class.java))
        finish()
    }
}
