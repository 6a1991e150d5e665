/*
 * Handles the logout that precedes a login, then runs the given login function whether the logout
 * failed or succeeded.
 */
package com.example.dkchat.im

import com.example.dkchat.im.OpenIMInitializer.isLoggingIn
import com.example.dkchat.im.OpenIMInitializer.loginCallbackSuccess
import com.example.dkchat.utils.FileLogger

import io.openim.android.sdk.listener.OnBase

class LoginCallback(private val doLogin: () -> Unit) : OnBase<String> {
    /**
     * On failure isLoggingIn and loginCallbackSuccess are reset before doLogin runs; on success
     * both are left as they were.
     */
    override fun onError(code: Int, error: String?) {
        isLoggingIn = false
        loginCallbackSuccess = false
        FileLogger.e("OpenIMInitializer", "OpenIM 切换账号登出失败: code=${code} msg=${error}")
        FileLogger.i("OpenIMInitializer", "登出失败，直接执行登录")
        doLogin()
    }
    override fun onSuccess(data: String) {
        doLogin()
    }
}
