/*
 * Runs the phone-number login. It calls the phone login API on the IO dispatcher and builds a
 * UserInfo from the returned map, with normalized expiry times. It saves that UserInfo, starts a
 * user detail query, and then logs in to OpenIM with the account and imToken. A successful OpenIM
 * login opens MainActivity; missing IM parameters still open it, with a warning toast.
 * Cancellation is rethrown, other exceptions show a network error toast, and the finally block
 * always re-enables the button and hides the progress dialog.
 */
package com.example.dkchat

import android.content.Intent
import android.widget.Button
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.UserInfo
import com.example.dkchat.network.PhoneLoginReq
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LoginActivity.phoneLoginFlow(phoneNumber: String, code: String, btnPhoneLogin: Button) {
    try {
        // Only the API call moves to IO; toasts and navigation below run back in the caller's
        // context.
        val resp = withContext(Dispatchers.IO) {
            api.phoneLogin(PhoneLoginReq(phoneNumber, code, 2, RetrofitClient.installedVersionNameForRequests()))
        }
        val data = resp.body()?.data
        if (resp.isSuccessful && data != null) {
            // Keys that are missing or of another type fall back through the safe casts below.
            val dataMap = resp.body()?.data as Map<*, *>
            val account = dataMap["account"] as? String ?: phoneNumber  // IM使用的用户ID
            val username = dataMap["username"] as? String ?: account   // 显示用用户名
            val currentTime = (System.currentTimeMillis() / 1000).toInt()
            val rawDay = (dataMap["jwtExpiresAtForDay"] as? Number)?.toInt() ?: 0
            // A value of 0 or less means no expiry; below 1e9 it is a day count added to now, so 7
            // gives now + 604800 seconds; anything larger is kept as an absolute seconds
            // timestamp.
            val jwtExpires = if (rawDay <= 0) 0 else if (rawDay < 1_000_000_000) currentTime + rawDay * 86400 else rawDay
            val rawImExp = (dataMap["imTokenExpires"] as? Number)?.toLong() ?: 0L
            // At least 1e12 is read as milliseconds and divided by 1000, so 1700000000000 gives
            // 1700000000; 1 to 1e9 are seconds added to now; anything else is kept as seconds.
            val imTokenExpires = when {
                rawImExp <= 0L -> 0L
                rawImExp >= 1_000_000_000_000L -> rawImExp / 1000L
                rawImExp in 1L..1_000_000_000L -> System.currentTimeMillis() / 1000L + rawImExp
                else -> rawImExp
            }
            var imToken = dataMap["imToken"] as? String ?: ""
            val token = dataMap["token"] as? String ?: ""

            // ✅ 保存登录信息时，使用account作为userId（IM使用的用户ID）
            val userInfo = UserInfo(
                account = account,  // 使用account字段（IM使用的用户ID）
                imToken = imToken,
                imTokenExpires = imTokenExpires,
                jwtExpiresAtForDay = jwtExpires,
                token = token,
                username = username,  // 显示用用户名
                phoneNumber = phoneNumber
            )
            // Only the first 10 token characters are logged.
            FileLogger.d("LoginActivity", "保存用户信息(手机登录): account=${account}, token=${userInfo.token?.take(10)}...")
            UserManager.saveUserInfo(this@phoneLoginFlow, userInfo)
            FileLogger.i("LoginActivity", "登录后触发用户详情查询(手机登录)")
            UserManager.verifyUserToken(applicationContext, UserDetailQueryLogger)
            // ✅ 使用account作为OpenIM的userID（而不是phoneNumber）
            var imUserId = dataMap["account"] as? String ?: ""
            if (imUserId.isEmpty()) imUserId = account
            
            // ✅ 如果account是手机号，警告可能存在问题
            if (imUserId == account && imUserId.length == 11 && imUserId.startsWith("1")) {
                FileLogger.w("LoginActivity", "警告: OpenIM登录使用的是手机号(${imUserId})，如果服务端实际UserID为UUID，可能导致初始化失败")
            }
            
            // ✅ 登录 OpenIM：使用 imToken
            FileLogger.i("LoginActivity", "准备 OpenIM 登录(手机): userID=${imUserId} tokenLen=${imToken.length}")
            // If the ID or token is empty, IM login is skipped but MainActivity still opens.
            if (imUserId.isEmpty() || imToken.isEmpty()) {
                FileLogger.e("LoginActivity", "OpenIM 登录参数缺失(手机): userID=${imUserId} imTokenLen=${imToken.length}")
                ToastUtils.showToast(this@phoneLoginFlow, "登录成功，但IM登录参数缺失")
                val intent = Intent(this@phoneLoginFlow, MainActivity::class.java)
                startActivity(intent)
                finish()
                return
            }
            // Navigation happens only inside this callback, so a failed OpenIM login leaves the
            // login screen open with a failure toast.
            OpenIMInitializer.login(imUserId, imToken) { ok, code, msg ->
                FileLogger.i("LoginActivity", "OpenIM 登录结果(手机): ok=${ok} code=${code} msg=${msg}")
                if (ok) {
                    initTRTCAfterLogin()
                    ToastUtils.showToast(this@phoneLoginFlow, "登录成功")
                    val intent = Intent(this@phoneLoginFlow, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    ToastUtils.showToast(this@phoneLoginFlow, "登录失败")
                }
            }
        } else {
            resp.body()?.msg
            ToastUtils.showToast(this@phoneLoginFlow, "登录失败")
        }
    } catch (e: CancellationException) {
        // Rethrown before the generic catch, so cancellation propagates instead of showing a
        // network error.
        throw e
    } catch (e: Exception) {
        ToastUtils.showToast(this@phoneLoginFlow, "网络错误")
    } finally {
        // Runs on success, failure and exceptions alike, so every attempt leaves the button usable
        // again.
        btnPhoneLogin.isEnabled = true
        hideProgressDialog()
    }
}
