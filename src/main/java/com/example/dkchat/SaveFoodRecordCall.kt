/*
 * Sends a SaveFoodRecordReq wrapping the food name and returns the raw response; exceptions
 * propagate to the caller.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.SaveFoodRecordReq
import retrofit2.Response

suspend fun saveFoodRecordCall(food: String): Response<BaseResponse<Map<String, Any>>> {
    return RetrofitClient.api.saveFoodRecord(SaveFoodRecordReq(food))
}
