/*
 * Reports a failed single delete with a fixed error message and prints the exception's stack
 * trace.
 */
package com.example.dkchat.ui.favorite

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.example.dkchat.utils.ToastUtils

class DeleteErrorHandler(
    private val context: Context,
    private val e: Exception
) {
    fun run() {
        (context as? Activity)?.let {
            ToastUtils.showToast(it, "网络错误，请重试")
        } ?: Toast.makeText(context, "网络错误，请重试", Toast.LENGTH_SHORT).show()
        e.printStackTrace()
    }
}
