/*
 * Turns the SDK's logout result into an optional (success, code, error) callback and logs each
 * outcome under the OpenIMInitializer tag.
 */
package com.example.dkchat.im

import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase

/**
 * 【中文注释】登出结果回调封装
 */
class LogoutCallback(
    private val callback: ((Boolean, Int, String?) -> Unit)?
) : OnBase<String> {
    /**
     * 【中文注释】登出失败回调
     * @param code 错误码
     * @param error 错误信息
     */
    override fun onError(code: Int, error: String?) {
        FileLogger.e("OpenIMInitializer", "OpenIM 登出失败: code=$code, error=$error")
        callback?.invoke(false, code, error)
    }
    override fun onSuccess(data: String) {
        FileLogger.i("OpenIMInitializer", "OpenIM 登出成功")
        // Success reports code 0 and a null error, so callers can branch on the Boolean alone.
        callback?.invoke(true, 0, null)
    }
}
