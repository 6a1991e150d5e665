/*
 * Sends a settings update through the shared Retrofit api and returns the raw Response, leaving
 * status and body checks to the caller.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.DayKeepUpdateSettingsReq
import retrofit2.Response

suspend fun updateDayKeepSettingsResponse(
    req: DayKeepUpdateSettingsReq
): Response<BaseResponse<Map<String, Any>>> =
    RetrofitClient.api.updateDayKeepSettings(req)
