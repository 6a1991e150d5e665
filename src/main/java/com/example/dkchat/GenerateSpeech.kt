package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.TtsGenerateData
import com.example.dkchat.network.TtsGenerateReq
import kotlin.coroutines.cancellation.CancellationException

/**
 * 调用服务端 TTS 接口生成语音
 */
suspend fun generateSpeech(text: String): Triple<Boolean, String, TtsGenerateData?> {
    // Throws only on cancellation: the Boolean flags success, and the String holds error text, empty on success.
    return try {
        val response = RetrofitClient.api.generateTts(
            TtsGenerateReq(
                text = text
            )
        )

        if (!response.isSuccessful) {
            return Triple(false, "网络错误", null)
        }

        val body = response.body()
        // Only code 10000 counts as success; a null body falls to the failure branch.
        if (body?.code == 10000) {
            Triple(true, "", body.data)
        } else {
            Triple(false, body?.msg ?: "语音生成失败", null)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Triple(false, e.message ?: "语音生成失败", null)
    }
}
