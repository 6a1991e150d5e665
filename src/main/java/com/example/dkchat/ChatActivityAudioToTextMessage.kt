/*
 * Sends a voice message's audio URL for transcription. On a usable result, the text is cached by
 * client message ID and the message is marked as played. The played flag is written three ways: by
 * reflection into the message object's localEx, into a private SharedPreferences store keyed by
 * conversation and message ID, and into the IM SDK's stored localEx. The matching list row is then
 * redrawn.
 */
package com.example.dkchat

import android.content.Context
import android.widget.Toast
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.network.AudioToTextData
import com.example.dkchat.network.AudioToTextReq
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Only a 2xx response with body code 10000 and non-blank text changes any state; every other
 * outcome, exceptions included (cancellation is rethrown), only shows a toast.
 */
internal suspend fun ChatActivity.audioToTextMessageBody(audioUrl: String, message: Message) {
    try {
        val response = RetrofitClient.api.audioToText(AudioToTextReq(audioUrl))
        // A non-2xx status toasts the HTTP code and returns before the body is read.
        if (!response.isSuccessful) { ToastUtils.showToast(this@audioToTextMessageBody, "转换失败：HTTP ${response.code()}", Toast.LENGTH_SHORT); return }
        val body = response.body()
        if (body?.code == 10000) {
            val raw: AudioToTextData? = body.data
            val text = raw?.text
            if (!text.isNullOrBlank()) {
                // 内存缓存转写结果（键：clientMsgID）
                message.clientMsgID?.let { id -> if (id.isNotBlank()) audioTextResults[id] = text }
                // 读取消息现有的 localEx，为空时回退到 ex
                val existing: String? = try {
                    // A missing field or a failed reflective read lands in the catch and yields
                    // null, which the merge below treats as an empty object.
                    val fld = message.javaClass.getDeclaredField("localEx")
                    fld.isAccessible = true
                    var value = fld.get(message) as? String
                    // The ex field is read only when localEx is null or blank, and its content
                    // becomes the base written back into localEx.
                    if (value.isNullOrBlank()) {
                        val fld2 = message.javaClass.getDeclaredField("ex")
                        fld2.isAccessible = true
                        value = fld2.get(message) as? String
                    }
                    value
                } catch (e: Exception) { null }
                // 在现有 localEx 基础上，仅增加 playVoiceState 标记
                val merged: String? = try {
                    val jsonObj = try {
                        // Existing keys are kept: {"a":1} becomes {"a":1,"playVoiceState":true}.
                        // Blank or non-object text instead becomes {"playVoiceState":true}.
                        if (!existing.isNullOrBlank()) JSONObject(existing) else JSONObject()
                    } catch (e: Exception) {
                        JSONObject()
                    }
                    jsonObj.put("playVoiceState", true)
                    jsonObj.toString()
                } catch (e: Exception) {
                    null
                }
                if (merged != null) {
                    try {
                        // 更新消息对象的 localEx
                        try {
                            val fld = message.javaClass.getDeclaredField("localEx")
                            fld.isAccessible = true
                            // A failure here is swallowed so that the preference and SDK updates
                            // below still run.
                            fld.set(message, merged)
                        } catch (_: Exception) {}
                        // 按 会话|ID 记录已播放状态
                        val convId: String? = conversationId ?: run {
                            try {
                                val fconv = message.javaClass.getDeclaredField("conversationID")
                                fconv.isAccessible = true
                                (fconv.get(message) as? String)
                            } catch (_: Exception) { null }
                        }
                        message.clientMsgID?.let { cid ->
                            if (cid.isNotBlank()) {
                                // With no conversation ID the key starts empty, e.g. "|abc"; with
                                // "c1" it is "c1|abc".
                                val mk = (convId ?: "") + "|" + cid
                                getSharedPreferences("voice_played_store", Context.MODE_PRIVATE).edit().putBoolean(mk, true).apply()
                            }
                        }
                        // 同步到 IM SDK
                        if (!convId.isNullOrBlank() && !message.clientMsgID.isNullOrBlank()) {
                            // The result arrives by callback; this function does not wait for it,
                            // and a failure is only logged.
                            OpenIMInitializer.setMessageLocalEx(object : OnBase<String> {
                                override fun onError(code: Int, error: String?) {
                                    FileLogger.e("ChatActivity", "转文字后设置已读失败: code=$code, error=$error")
                                }
                                override fun onSuccess(data: String) {}
                            }, convId, message.clientMsgID ?: "", merged)
                        }
                    } catch (_: Exception) {}
                }
                // 刷新对应项
                val pos = findMessagePosition(message.clientMsgID ?: "")
                if (pos >= 0) messageAdapter.notifyItemChanged(pos) else messageAdapter.notifyDataSetChanged()
            } else {
                ToastUtils.showToast(this@audioToTextMessageBody, "转换失败：结果为空", Toast.LENGTH_SHORT)
            }
        } else {
            ToastUtils.showToast(this@audioToTextMessageBody, "转换失败：${body?.msg ?: "未知错误"}", Toast.LENGTH_SHORT)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ToastUtils.showToast(this@audioToTextMessageBody, "转换异常：${e.message}", Toast.LENGTH_SHORT)
    }
}
