/*
 * Posts the prepared SMS request through the activity's API and returns the Retrofit response
 * without checking it.
 */
package com.example.dkchat

import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.SendLoginSmsReq

import retrofit2.Response

internal suspend fun sendLoginSmsRequest(
    activity: LoginActivity,
    req: SendLoginSmsReq
): Response<BaseResponse<Map<String, Any>>> {
    return activity.api.sendLoginSmsCode(req)
}
