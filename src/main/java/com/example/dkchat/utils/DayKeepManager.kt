/*
 * Limits day-keep index fetches to one per five-minute window and keeps the last good payload,
 * which it returns whenever a fetch is skipped or fails. getDayKeepStatus checks the window, then
 * an in-progress flag, then calls the API on the IO dispatcher. forceRefresh clears the timestamp
 * so that the window check passes.
 */
package com.example.dkchat.utils

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.DayKeepIndexData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 管理dayKeep相关的网络请求，确保只在需要时进行请求
 */
object DayKeepManager {
    
    private var lastRequestTime = 0L
    
    // 缓存最近一次成功请求的数据
    var lastSuccessfulData: DayKeepIndexData? = null
        private set
        
    /**
     * 300000 ms is five minutes.
     */
    private const val REQUEST_INTERVAL = 300000L // 5分钟内不重复请求
    private var isRequestInProgress = false
    
    /**
     * 请求dayKeep数据，控制请求频率
     */
    suspend fun getDayKeepStatus(): DayKeepIndexData? {
        val currentTime = System.currentTimeMillis()
        
        // 如果距离上次请求不足请求间隔，返回缓存数据
        if (currentTime - lastRequestTime < REQUEST_INTERVAL) {
            FileLogger.d("DayKeepManager", "请求间隔内，返回缓存数据")
            return lastSuccessfulData
        }
        
        // 如果已经有一个请求在进行中，等待完成
        if (isRequestInProgress) {
            FileLogger.d("DayKeepManager", "请求已在进行中，等待完成")
            // Returns the cache after one second, whether or not the other request has finished.
            delay(1000)
            return lastSuccessfulData
        }
        
        // 更新请求状态和时间
        isRequestInProgress = true
        // Stamped before the call, so a failed fetch also opens a five-minute window of cached,
        // possibly null, results.
        lastRequestTime = currentTime
        
        try {
            return withContext(Dispatchers.IO) {
                val response = try {
                    RetrofitClient.api.getDayKeepIndex()
                } catch (e: Exception) {
                    FileLogger.e("DayKeepManager", "请求dayKeep数据失败: ${e.message}")
                    null
                }
                
                // Needs both HTTP success and body code 10000; an exception arrives here as a null
                // response and takes the else branch.
                if (response?.isSuccessful == true && response.body()?.code == 10000) {
                    val data = response.body()?.data
                    if (data != null) {
                        // 缓存成功的数据
                        lastSuccessfulData = data
                        FileLogger.d("DayKeepManager", "成功获取dayKeep数据: enableDayKeep=${data.enableDayKeep}, hasCheckedIn=${data.hasCheckedIn}")
                    }
                    // A successful reply with null data returns null rather than the cache.
                    data
                } else {
                    FileLogger.w("DayKeepManager", "dayKeep请求未成功或数据无效: ${response?.code()}")
                    lastSuccessfulData // 返回上次成功的数据
                }
            }
        } finally {
            // 无论请求成功与否，都清除请求状态
            isRequestInProgress = false
        }
    }
    
    /**
     * 强制刷新数据，忽略请求间隔
     */
    suspend fun forceRefresh(): DayKeepIndexData? {
        // Zero makes the elapsed time exceed the interval, but a request already in progress still
        // leads to the one-second wait.
        lastRequestTime = 0L
        return getDayKeepStatus()
    }
}
