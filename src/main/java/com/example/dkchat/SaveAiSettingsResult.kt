/*
 * Sends the AI settings update and reduces HTTP errors, rejected body codes and exceptions to a
 * success flag plus a message, which is empty on success.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.AiUpdateSettingsReq
import kotlinx.coroutines.CancellationException

suspend fun saveAiSettingsResult(payload: AiUpdateSettingsReq): Pair<Boolean, String> {
    val defaultMsg = "保存失败"
    return try {
        val response = RetrofitClient.api.updateAiSettings(payload)
        if (!response.isSuccessful) {
            Pair(false, "网络错误")
        } else {
            val code = response.body()?.code
            // Only body code 10000 means success; a missing body yields null and falls into the
            // failure branch.
            if (code == 10000) {
                Pair(true, "")
            } else {
                Pair(false, response.body()?.msg ?: defaultMsg)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not swallowed by the generic Exception catch
        // below.
        throw e
    } catch (e: Exception) {
        val msg = e.message ?: defaultMsg
        Pair(false, msg)
    }
}
