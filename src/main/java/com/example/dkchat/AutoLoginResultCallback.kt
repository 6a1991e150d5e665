/*
 * Handles the OpenIM login result for the registration screen. Success initializes TRTC and opens
 * MainActivity, failure opens LoginActivity, and both paths finish the activity, so this is the
 * last step of auto-login.
 */
package com.example.dkchat

import android.content.Intent
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils

internal class AutoLoginResultCallback(private val activity: RegisterActivity) : (Boolean, Int, String?) -> Unit {
    override fun invoke(ok: Boolean, code: Int, msg: String?) {
        FileLogger.i("RegisterActivity", "OpenIM 登录结果: ok=$ok code=$code msg=$msg")
        if (ok) {
            ToastUtils.showToast(activity, "登录成功")
            
            // 登录成功后初始化TRTC
            activity.initTRTCAfterLogin()
            
            activity.startActivity(Intent(activity, com.example.dkchat.MainActivity::class.java))
            activity.finish()
        } else {
            ToastUtils.showToast(activity, "登录失败")
            activity.startActivity(Intent(activity, LoginActivity::class.java))
            activity.finish()
        }
    }
}
