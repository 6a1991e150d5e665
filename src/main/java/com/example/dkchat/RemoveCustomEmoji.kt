/*
 * Deletes a custom emoji on the server through the Retrofit API, closes the progress dialog on
 * every outcome and reports the result by toast; on success it reloads the emoji list through the
 * activity.
 */
package com.example.dkchat

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.CustomEmoji
import com.example.dkchat.network.DeleteEmojiReq
import com.example.dkchat.utils.ToastUtils
import kotlinx.coroutines.CancellationException

/**
 * 删除自定义表情
 * @param customEmoji 自定义表情对象
 * @param progressDialog 进度对话框
 */
suspend fun removeCustomEmoji(
    customEmoji: CustomEmoji,
    progressDialog: AlertDialog,
    activity: ChatActivity
) {
    try {
        val deleteReq = DeleteEmojiReq(customEmoji.id)
        val response = RetrofitClient.api.deleteCustomEmoji(deleteReq)
        
        // Dismissed before the reply is checked, so the dialog closes on both success and failure
        // replies.
        progressDialog.dismiss()
        
        if (response.isSuccessful) {
            val body = response.body()
            // Counts as deleted only when HTTP succeeds and the body code is 10000; a null body
            // falls to the failure branch and shows its msg as null.
            if (body?.code == 10000) {
                // 删除成功
                Log.d("ChatActivity", "Custom emoji deleted successfully")
                ToastUtils.showToast(activity, "表情删除成功", Toast.LENGTH_SHORT)
                activity.loadCustomEmojis() // 重新加载自定义表情列表
            } else {
                // 删除失败
                Log.e("ChatActivity", "Failed to delete custom emoji: ${body?.msg}")
                ToastUtils.showToast(activity, "删除表情失败: ${body?.msg}", Toast.LENGTH_SHORT)
            }
        } else {
            // 接口调用失败
            Log.e("ChatActivity", "API call failed: ${response.code()} ${response.message()}")
            ToastUtils.showToast(activity, "删除表情失败: ${response.message()}", Toast.LENGTH_SHORT)
        }
    } catch (e: CancellationException) {
        // Cancellation still closes the dialog but is rethrown, so the coroutine cancels instead
        // of showing a network error toast.
        progressDialog.dismiss()
        throw e
    } catch (e: Exception) {
        progressDialog.dismiss()
        // 网络错误
        Log.e("ChatActivity", "Network error when deleting custom emoji", e)
        ToastUtils.showToast(activity, "网络错误: ${e.message}", Toast.LENGTH_SHORT)
    }
}
