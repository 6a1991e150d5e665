/*
 * Sends one message's text to the translation API. On a non-blank result, it stores the text in
 * ChatActivity's translationInlineResults under the message's clientMsgID and refreshes that
 * message's row. A non-10000 code, a blank result, an HTTP error and an exception each end in a
 * toast, while cancellation is rethrown untouched.
 */
package com.example.dkchat

import android.widget.Toast

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.TranslateTextReq
import com.example.dkchat.utils.ToastUtils

import io.openim.android.sdk.models.Message

import kotlinx.coroutines.CancellationException

/**
 * 翻译消息任务（支持缓存与刷新）
 */
suspend fun translateMessageTask(
    text: String,
    target: String,
    message: Message,
    activity: ChatActivity
) {
    try {
        val req = TranslateTextReq(text, target)
        val resp = RetrofitClient.api.translateText(req)
        if (resp.isSuccessful) {
            val body = resp.body()
            if (body?.code == 10000) {
                val data = body.data
                val translated = data?.translated
                if (!translated.isNullOrBlank()) {
                    val key = message.clientMsgID
                    // Without a clientMsgID, nothing is stored, but the list is still refreshed
                    // below.
                    if (!key.isNullOrBlank()) {
                        activity.translationInlineResults[key] = translated
                    }
                    val position = activity.findMessagePosition(message.clientMsgID ?: "")
                    // A negative position means the message was not located, so the whole list is
                    // redrawn instead of one row.
                    if (position >= 0) {
                        activity.messageAdapter.notifyItemChanged(position)
                    } else {
                        activity.messageAdapter.notifyDataSetChanged()
                    }
                } else {
                                           ToastUtils.showToast(activity, "翻译失败：结果为空", Toast.LENGTH_SHORT)
                }
            } else {
                val msg = body?.msg ?: "未知错误"
                ToastUtils.showToast(activity, "翻译失败：$msg", Toast.LENGTH_SHORT)
            }
        } else {
            ToastUtils.showToast(activity, "翻译失败：HTTP ${resp.code()}", Toast.LENGTH_SHORT)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ToastUtils.showToast(activity, "翻译异常：${e.message}", Toast.LENGTH_SHORT)
    }
}
