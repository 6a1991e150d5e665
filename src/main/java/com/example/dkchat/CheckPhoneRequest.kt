/*
 * Sends the phone-check request through the activity's API and returns the Retrofit response
 * without inspecting it.
 */
package com.example.dkchat

import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.CheckPhoneReq

import retrofit2.Response

internal suspend fun checkPhoneRequest(
    activity: LoginActivity,
    phoneNumber: String
): Response<BaseResponse<Map<String, Any>>> {
    return activity.api.checkPhone(CheckPhoneReq(phoneNumber))
}
