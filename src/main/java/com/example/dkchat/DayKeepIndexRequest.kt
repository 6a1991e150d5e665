/*
 * Fetches the day-keep index through the shared Retrofit API and returns the parsed body only for
 * a 2xx response; a thrown exception or an unsuccessful status yields null.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.DayKeepIndexData

class DayKeepIndexRequest {
    suspend operator fun invoke(): BaseResponse<DayKeepIndexData>? {
        val response = try {
            RetrofitClient.api.getDayKeepIndex()
        } catch (e: Exception) {
            return null
        }
        
        return try {
            if (!response.isSuccessful) null else response.body()
        } catch (e: Exception) {
            null
        }
    }
}
