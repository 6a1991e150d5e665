/*
 * Writes a TRTC initialisation error message to both the file logger and Logcat under the same
 * tag.
 */
package com.example.dkchat

import android.util.Log

import com.example.dkchat.utils.FileLogger

internal object TrtcInitFailureLogger : (String) -> Unit {
    private const val TAG = "LoginActivity"

    override fun invoke(error: String) {
        FileLogger.e(TAG, "登录后TRTC初始化失败: $error")
        Log.e(TAG, "登录后TRTC初始化失败: $error")
    }
}
