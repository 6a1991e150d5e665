package com.example.dkchat.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * 全局 Toast 工具：可在任意线程调用，统一切回主线程显示
 */
object ToastUtils {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun showToast(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
        val appContext = context.applicationContext ?: context
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, duration).show()
        } else {
            mainHandler.post { Toast.makeText(appContext, message, duration).show() }
        }
    }

    fun showShort(context: Context, message: CharSequence) = showToast(context, message, Toast.LENGTH_SHORT)
}
