/*
 * Shows a short toast saying the file message could not be created.
 */
package com.example.dkchat

import android.widget.Toast
import com.example.dkchat.utils.ToastUtils

fun ChatActivity.showCreateFileFailedToast() {
    ToastUtils.showToast(this, "创建文件消息失败", Toast.LENGTH_SHORT)
}
