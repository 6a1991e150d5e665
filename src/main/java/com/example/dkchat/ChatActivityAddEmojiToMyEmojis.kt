/*
 * Adds an emoji to the user's collection by sending its URL as a plain-text request body, with the
 * call made on the IO dispatcher. The dialog is dismissed on every exit path. Success (2xx and
 * body code 10000) reloads the custom emoji list, and anything else toasts the server message or a
 * fallback. Cancellation is rethrown after dismissing.
 */
package com.example.dkchat

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.utils.ToastUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun ChatActivity.addEmojiToMyEmojisBody(emojiUrl: String, progressDialog: AlertDialog) {
    try {
        // 创建 RequestBody
        val requestBody = emojiUrl.toRequestBody("text/plain".toMediaTypeOrNull())
        
        // 调用 API
        val response = withContext(Dispatchers.IO) {
            // Only the network call runs on IO; the dialog and toasts after it run back on the
            // caller's context.
            RetrofitClient.api.addCustomEmojiByUrl(requestBody)
        }
        
        progressDialog.dismiss()
        
        if (response.isSuccessful && response.body()?.code == 10000) {
            ToastUtils.showToast(this@addEmojiToMyEmojisBody, "添加成功", Toast.LENGTH_SHORT)
            // 重新加载表情列表
            loadCustomEmojis()
        } else {
            // Retrofit leaves body() null on non-2xx responses, so those show the fallback text.
            val errorMsg = response.body()?.msg ?: "添加失败"
            ToastUtils.showToast(this@addEmojiToMyEmojisBody, errorMsg, Toast.LENGTH_SHORT)
            Log.e("ChatActivity", "Failed to add emoji: ${response.body()}")
        }
        
    } catch (e: CancellationException) {
        progressDialog.dismiss()
        throw e
    } catch (e: Exception) {
        progressDialog.dismiss()
        Log.e("ChatActivity", "Error adding emoji to my emojis", e)
        ToastUtils.showToast(this@addEmojiToMyEmojisBody, "添加表情失败: ${e.message}", Toast.LENGTH_SHORT)
    }
}
