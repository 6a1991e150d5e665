/*
 * Logs the IM login result; on success it initializes TRTC, shows a success toast, opens
 * MainActivity and finishes the login screen, and on failure it only shows a failure toast.
 */
package com.example.dkchat

import android.content.Intent
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils

internal class AccountImLoginCallback(
    private val activity: LoginActivity
) : (Boolean, Int, String?) -> Unit {
    override fun invoke(ok: Boolean, code: Int, msg: String?) {
        FileLogger.i("LoginActivity", "OpenIM 登录结果: ok=${ok} code=${code} msg=${msg}")
        if (ok) {
            activity.initTRTCAfterLogin()
            ToastUtils.showToast(activity, "登录成功")
            activity.startActivity(Intent(activity, MainActivity::class.java))
            // Finishing after starting MainActivity keeps Back from returning to login.
            activity.finish()
        } else {
            ToastUtils.showToast(activity, "登录失败")
        }
    }
}
