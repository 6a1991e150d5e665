/*
 * Turns the SDK login result into the shared OpenIMInitializer flags and an optional
 * onResult(success, code, error) call; success reports code 0 with a null error.
 */
package com.example.dkchat.im

import com.example.dkchat.im.OpenIMInitializer.installUserStatusListenerIfNeeded
import com.example.dkchat.im.OpenIMInitializer.isLoggingIn
import com.example.dkchat.im.OpenIMInitializer.loginCallbackSuccess
import com.example.dkchat.utils.FileLogger

import io.openim.android.sdk.listener.OnBase

    class LoginResultCallback(
        private val onResult: ((Boolean, Int, String?) -> Unit)?
    ) : OnBase<String> {
        override fun onSuccess(data: String?) {
            isLoggingIn = false
            loginCallbackSuccess = true
            FileLogger.i("OpenIMInitializer", "OpenIM 登录成功: data=${data?.take(128)}")
            // 登录成功后安装用户状态监听
            installUserStatusListenerIfNeeded()
            onResult?.invoke(true, 0, null)
        }

        override fun onError(code: Int, error: String?) {
            isLoggingIn = false
            loginCallbackSuccess = false
            FileLogger.e("OpenIMInitializer", "OpenIM 登录失败 code=$code msg=$error")
            onResult?.invoke(false, code, error)
        }
    }
