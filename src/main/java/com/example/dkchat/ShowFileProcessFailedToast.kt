/*
 * Shows a short toast with the exception's message when file processing fails.
 */
package com.example.dkchat

import android.widget.Toast
import com.example.dkchat.utils.ToastUtils

fun ChatActivity.showFileProcessFailedToast(e: Exception) {
    ToastUtils.showToast(this, "文件处理失败: ${e.message}", Toast.LENGTH_SHORT)
}
