/*
 * Shows a short toast saying the picked file could not be read.
 */
package com.example.dkchat

import android.widget.Toast
import com.example.dkchat.utils.ToastUtils

fun ChatActivity.showReadFileFailedToast() {
    ToastUtils.showToast(this, "无法读取所选文件", Toast.LENGTH_SHORT)
}
