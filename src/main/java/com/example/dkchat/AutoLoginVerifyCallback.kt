/*
 * Callback for the user-detail query after auto-login; it only logs the outcome.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger

internal object AutoLoginVerifyCallback : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        FileLogger.i("RegisterActivity", "用户详情查询完成(注册后自动登录): ok=$ok")
    }
}
