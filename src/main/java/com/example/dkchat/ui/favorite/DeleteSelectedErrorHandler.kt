/*
 * Reports a failed batch delete with a fixed message, via ToastUtils for activities or a plain
 * Toast otherwise, then prints the stack trace.
 */
package com.example.dkchat.ui.favorite

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.example.dkchat.utils.ToastUtils

class DeleteSelectedErrorHandler(
    private val context: Context,
    private val e: Exception
) {
    fun run() {
        (context as? Activity)?.let {
            ToastUtils.showToast(it, "删除失败，请重试")
        } ?: (Toast.makeText(context, "删除失败，请重试", Toast.LENGTH_SHORT).show())
        e.printStackTrace()
    }
}
