/*
 * Shows a fixed toast saying the oversized avatar is being compressed.
 */
package com.example.dkchat

import android.content.Context
import com.example.dkchat.utils.ToastUtils

/**
 * 显示压缩提示
 */
fun showCompressingToast(ctx: Context) {
    ToastUtils.showToast(ctx, "检测到头像过大，正在自动压缩...")
}
