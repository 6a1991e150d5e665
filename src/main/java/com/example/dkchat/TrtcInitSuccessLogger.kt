/*
 * Records a successful TRTC initialisation in both the file logger and Logcat under the shared
 * tag.
 */
package com.example.dkchat

import android.util.Log

import com.example.dkchat.utils.FileLogger

internal object TrtcInitSuccessLogger : () -> Unit {
    private const val TAG = "LoginActivity"

    override fun invoke() {
        FileLogger.i(TAG, "登录后TRTC初始化成功")
        Log.i(TAG, "登录后TRTC初始化成功")
    }
}
