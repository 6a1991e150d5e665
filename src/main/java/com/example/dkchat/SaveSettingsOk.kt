/*
 * Saves the settings payload, returning true with empty text only for code 10000, else false with
 * a message.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.DayKeepUpdateSettingsReq

suspend fun saveSettingsOk(payload: DayKeepUpdateSettingsReq): Pair<Boolean, String> {
    return try {
        val resp = RetrofitClient.api.updateDayKeepSettings(payload)
        if (!resp.isSuccessful) return Pair(false, "网络错误")
        val body = resp.body() ?: return Pair(false, "网络错误")
        if (body.code == 10000) Pair(true, "") else Pair(false, body.msg ?: "保存失败")
    } catch (e: Exception) {
        // Exceptions surface their own message, or the fixed save-failure text when it is null.
        Pair(false, e.message ?: "保存失败")
    }
}
