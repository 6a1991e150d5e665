/*
 * Asks the server to pin a custom emoji to the top and reports the result with toasts. On success,
 * ChatActivity reloads its custom emoji list. The progress dialog is dismissed on every path,
 * including cancellation.
 */
package com.example.dkchat

import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.CustomEmoji
import com.example.dkchat.network.TopEmojiReq
import com.example.dkchat.utils.ToastUtils

import kotlinx.coroutines.CancellationException

/**
 * 置顶自定义表情
 */
suspend fun topCustomEmojiTask(
    emoji: CustomEmoji,
    progressDialog: AlertDialog,
    activity: ChatActivity
) {
    try {
        val req = TopEmojiReq(emoji.id)
        val response = RetrofitClient.api.topCustomEmoji(req)
        
        // The dialog is closed as soon as the call returns, before any result is shown.
        progressDialog.dismiss()
        
        if (response.isSuccessful) {
            val resp = response.body()
            // Only business code 10000 counts as success. A null body also lands in the failure
            // branch, where its message prints as "null".
            if (resp?.code == 10000) {
                Log.d("ChatActivity", "Custom emoji topped successfully")
                ToastUtils.showToast(activity, "表情置顶成功", Toast.LENGTH_SHORT)
                // 重新加载表情列表
                activity.loadCustomEmojis()
            } else {
                val errorMsg = resp?.msg
                Log.e("ChatActivity", "Failed to top custom emoji: $errorMsg")
                ToastUtils.showToast(activity, "置顶表情失败: $errorMsg", Toast.LENGTH_SHORT)
            }
        } else {
            val errorMsg = response.message()
            Log.e("ChatActivity", "API call failed: ${response.code()} $errorMsg")
            ToastUtils.showToast(activity, "置顶表情失败: $errorMsg", Toast.LENGTH_SHORT)
        }
    } catch (e: CancellationException) {
        progressDialog.dismiss()
        throw e
    } catch (e: Exception) {
        progressDialog.dismiss()
        Log.e("ChatActivity", "Network error when topping custom emoji", e)
        ToastUtils.showToast(activity, "网络错误: ${e.message}", Toast.LENGTH_SHORT)
    }
}
