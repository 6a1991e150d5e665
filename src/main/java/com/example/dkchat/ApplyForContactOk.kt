/*
 * Requests contact authorization for a phone number, turning HTTP errors, empty bodies, non-10000
 * codes and thrown exceptions into a false Pair carrying a message.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.ApplyContactAuthReq

suspend fun applyForContactOk(phone: String): Pair<Boolean, String> {
    return try {
        val resp = RetrofitClient.api.applyContactAuth(ApplyContactAuthReq(phone))
        if (!resp.isSuccessful) {
            return Pair(false, "网络错误")
        }
        val body = resp.body() ?: return Pair(false, "网络错误")
        if (body.code == 10000) {
            Pair(true, "")
        } else {
            // A null server msg falls back to the fixed failure text.
            Pair(false, body.msg ?: "申请失败")
        }
    } catch (e: Exception) {
        Pair(false, e.message ?: "申请失败")
    }
}
