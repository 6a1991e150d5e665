/*
 * Uploads a multipart emoji to the server and reports the result by toast. The caller-supplied
 * progress dialog is dismissed on every exit path. Success needs both a 2xx status and body code
 * 10000, after which the emoji list is reloaded. Cancellation also closes the dialog but is
 * rethrown, so the coroutine still ends as cancelled.
 */
package com.example.dkchat

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.utils.ToastUtils
import kotlinx.coroutines.CancellationException
import okhttp3.MultipartBody

internal suspend fun ChatActivity.addCustomEmojiToServerBody(emojiPart: MultipartBody.Part, progressDialog: AlertDialog) {
    // 调用API添加表情
    try {
        // No withContext is used here, so the call runs on the caller's dispatcher.
        val response = RetrofitClient.api.addCustomEmoji(emojiPart)
        progressDialog.dismiss()
        
        if (response.isSuccessful) {
            val apiResponse = response.body()
            // A null body also fails this check; the toast then shows the text "null" as the
            // message.
            if (apiResponse?.code == 10000) {
                Log.d("ChatActivity", "Custom emoji added successfully: ${apiResponse.data}")
                ToastUtils.showToast(this@addCustomEmojiToServerBody, "表情添加成功", Toast.LENGTH_SHORT)
                // 重新加载用户的表情列表
                loadCustomEmojis()
            } else {
                Log.e("ChatActivity", "Failed to add custom emoji: ${apiResponse?.msg}")
                ToastUtils.showToast(this@addCustomEmojiToServerBody, "添加表情失败: ${apiResponse?.msg}", Toast.LENGTH_SHORT)
            }
        } else {
            Log.e("ChatActivity", "API call failed: ${response.code()} ${response.message()}")
            ToastUtils.showToast(this@addCustomEmojiToServerBody, "添加表情失败: ${response.message()}", Toast.LENGTH_SHORT)
        }
    } catch (e: CancellationException) {
        progressDialog.dismiss()
        throw e
    } catch (e: Exception) {
        progressDialog.dismiss()
        Log.e("ChatActivity", "Network error when adding custom emoji", e)
        ToastUtils.showToast(this@addCustomEmojiToServerBody, "网络错误: ${e.message}", Toast.LENGTH_SHORT)
    }
}
