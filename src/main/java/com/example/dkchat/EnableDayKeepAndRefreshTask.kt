/*
 * Sends updated day-keep settings, then switches to the main dispatcher to pass the response or
 * any exception to the DayKeepActivity handlers. finishEnableRefresh runs last in every outcome
 * because it sits in finally.
 */
package com.example.dkchat

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.DayKeepUpdateSettingsReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EnableDayKeepAndRefreshTask(
    private val req: DayKeepUpdateSettingsReq,
    private val activity: DayKeepActivity
) {
    suspend operator fun invoke() {
        try {
            // The request runs on whatever dispatcher invoke is called from.
            val response = RetrofitClient.api.updateDayKeepSettings(req)
            
            // 回到主线程处理后续逻辑
            withContext(Dispatchers.Main) {
                handleEnableResponse(response, activity)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                showEnableError(activity)
            }
        } finally {
            withContext(Dispatchers.Main) {
                finishEnableRefresh(activity)
            }
        }
    }
}
