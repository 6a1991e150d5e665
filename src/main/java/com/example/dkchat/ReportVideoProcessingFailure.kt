/*
 * Logs the exception message as an error and shows it in a short toast; a null message appears as
 * "null" in both.
 */
package com.example.dkchat

import android.widget.Toast
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils

/**
 * 上报视频处理失败
 */
suspend fun reportVideoProcessingFailure(
    exception: Exception,
    activity: ChatActivity
) {
    FileLogger.e("ChatActivity", "处理视频失败: ${exception.message}")
    ToastUtils.showToast(activity, "处理视频失败: ${exception.message}", Toast.LENGTH_SHORT)
}
