/*
 * Executes one blocking OkHttp call and parses its body as server-sent events, sending each
 * finished event's data to the activity. Message data goes to appendAiChunk and error data to
 * showAiError. A normal end calls finalizeAiStream, HTTP or read failures are reported through
 * updateAiMessage or showAiError, and a cancelled call ends silently.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger

import okhttp3.Call
import okhttp3.Response

suspend fun streamAiResponse(call: Call, activity: AiChatActivity) {
    var response: Response? = null
    try {
        response = call.execute()
        FileLogger.d("AiChatStream", "response code=${response.code} contentType=${response.body?.contentType()}")
        if (!response.isSuccessful) {
            activity.updateAiMessage("请求失败，请稍后重试")
            response.close()
            return
        }
        val source = response.body?.source()
        if (source == null) {
            activity.updateAiMessage("响应为空")
            response.close()
            return
        }

        var currentEvent = ""
        val dataBuffer = StringBuilder()

        while (!source.exhausted() && !call.isCanceled()) {
            val line = source.readUtf8Line() ?: break
            val logLine = if (line.length > 500) line.substring(0, 500) + "…" else line
            FileLogger.d("AiChatStream", "sse: $logLine")
            // A blank line completes an event: its data is dispatched by type, other types are
            // dropped, and the buffer and type reset.
            if (line.isEmpty()) {
                val data = dataBuffer.toString()
                when (currentEvent) {
                    "message" -> {
                        if (data.isNotEmpty()) activity.appendAiChunk(data)
                    }
                    "error" -> {
                        if (data.isNotEmpty()) activity.showAiError(data)
                    }
                }
                dataBuffer.clear()
                currentEvent = ""
                continue
            }
            when {
                line.startsWith("event:") -> {
                    currentEvent = line.removePrefix("event:").trim()
                }
                line.startsWith("data:") -> {
                    if (currentEvent.isEmpty()) {
                        // A data line with no preceding event line counts as type message.
                        currentEvent = "message"
                    }
                    val dataLine = line.removePrefix("data:")
                    if (dataBuffer.isNotEmpty()) dataBuffer.append('\n')
                    // An empty first data line keeps a newline, so "data:" followed by a blank
                    // line appends the chunk "\n" instead of nothing.
                    if (dataLine.isEmpty() && dataBuffer.isEmpty()) {
                        dataBuffer.append('\n')
                    } else {
                        dataBuffer.append(dataLine)
                    }
                }
                else -> Unit
            }
        }
        response.close()
        if (!call.isCanceled()) {
            activity.finalizeAiStream()
        }
    } catch (e: Exception) {
        response?.close()
        // Cancelling makes execute or the read throw; that exception is swallowed without touching
        // the activity.
        if (call.isCanceled()) return
        activity.aiStreaming = false
        activity.showAiError(e.message)
    }
}
