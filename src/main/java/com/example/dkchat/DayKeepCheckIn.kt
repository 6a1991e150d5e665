/*
 * Calls the day-keep check-in endpoint and reduces the outcome to a pair. The pair is true with an
 * empty message only when the response is successful and its code is 10000; otherwise it is false
 * with the server msg, a fixed fallback text, or the exception message.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient

suspend fun dayKeepCheckInResult(): Pair<Boolean, String> {
    return try {
        val resp = RetrofitClient.api.dayKeepCheckIn()
        if (resp.isSuccessful) {
            val body = resp.body()
            if (body == null) {
                false to "网络错误"
            } else if (body.code == 10000) {
                true to ""
            } else {
                false to (body.msg ?: "打卡失败")
            }
        } else {
            false to "网络错误"
        }
    } catch (e: Exception) {
        false to (e.message ?: "打卡失败")
    }
}
