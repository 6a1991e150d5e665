/*
 * Sends a status change for one authorization; true only for an HTTP success whose body code is
 * 10000, false otherwise, including exceptions.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.OperateContactAuthReq

suspend fun operateAuthOk(authId: Long, status: Int): Boolean {
    return try {
        val resp = RetrofitClient.api.operateContactAuth(OperateContactAuthReq(authId, status))
        resp.isSuccessful && (resp.body()?.code == 10000)
    } catch (e: Exception) {
        false
    }
}
