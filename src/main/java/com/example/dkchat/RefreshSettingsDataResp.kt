/*
 * Returns the index endpoint's raw Retrofit Response unchanged; callers check status and body and
 * catch exceptions.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.DayKeepIndexData
import retrofit2.Response

suspend fun refreshSettingsDataResp(): Response<BaseResponse<DayKeepIndexData>> {
    return RetrofitClient.api.getDayKeepIndex()
}
