/*
 * Fetches the day-keep records with arguments 1 and 100. It returns the parsed body, or null when
 * the HTTP status is unsuccessful or any exception is thrown.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.DayKeepRecordsData

suspend fun fetchDayKeepRecords(): BaseResponse<DayKeepRecordsData>? {
    return try {
        val resp = RetrofitClient.api.getDayKeepRecords(1, 100)
        if (!resp.isSuccessful) return null
        resp.body()
    } catch (e: Exception) {
        null
    }
}
