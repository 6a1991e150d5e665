/*
 * Runs each scheduled heartbeat on the IO dispatcher. It skips the run when no app user is logged
 * in. When the OpenIM session is down, it tries to log back in with the stored token and account;
 * otherwise it calls sendHeartbeat. The login outcome arrives through a callback that only logs,
 * so the job reports success without waiting for it. Exceptions thrown in the main body become a
 * retry, while sendHeartbeat catches its own errors.
 */
package com.example.dkchat.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.UserManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 心跳工作管理器
 * 负责在后台定期检查登录状态并发送心跳
 */
class HeartbeatWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    
    companion object {
        private const val TAG = "HeartbeatWorker"
    }
    
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            FileLogger.d(TAG, "开始执行心跳任务")
            
            // 检查用户登录状态
            if (!UserManager.isLoggedIn(applicationContext)) {
                FileLogger.d(TAG, "用户未登录，跳过心跳任务")
                // Returning success rather than failure keeps the periodic job scheduled for its
                // next interval.
                return@withContext Result.success()
            }
            
            // 检查OpenIM连接状态
            val isConnected = OpenIMInitializer.isLoggedIn()
            FileLogger.d(TAG, "OpenIM登录状态: $isConnected")
            
            when {
                !isConnected -> {
                    // 尝试重新登录OpenIM
                    val user = UserManager.getCurrentUser(applicationContext)
                    val token = user?.imToken
                    val userID = user?.account
                    
                    // Both values must be non-empty; if either is missing, no login is tried and
                    // the run still ends in success.
                    if (!token.isNullOrEmpty() && !userID.isNullOrEmpty()) {
                        FileLogger.d(TAG, "尝试重新登录OpenIM")
                        // The callback may run after doWork has returned, so its result never
                        // changes the Result of this run.
                        OpenIMInitializer.login(userID, token) { success, errCode, errMsg ->
                            if (success) {
                                FileLogger.d(TAG, "OpenIM重新登录成功")
                            } else {
                                FileLogger.e(TAG, "OpenIM重新登录失败: code=$errCode, msg=$errMsg")
                            }
                        }
                    }
                }
                else -> {
                    // OpenIM已连接，发送心跳包
                    sendHeartbeat()
                }
            }
            
            FileLogger.d(TAG, "心跳任务执行完成")
            // Reached after either branch, including a relogin that failed or is still pending.
            Result.success()
        } catch (e: Exception) {
            // Retry makes WorkManager rerun this attempt with backoff, ahead of the next regular
            // period.
            FileLogger.e(TAG, "心跳任务执行失败: ${e.message}")
            // 返回重试，让系统重新调度任务
            Result.retry()
        }
    }
    
    /**
     * 发送心跳包
     */
    private suspend fun sendHeartbeat() {
        try {
            val token = RetrofitClient.getUserToken()
            // Only the token's length is logged, and an empty token produces no log line at all.
            if (token.isNotEmpty()) {
                FileLogger.d(TAG, "发送心跳包，Token长度: ${token.length}")
            }
        } catch (e: Exception) {
            // Errors are swallowed here, so a failed heartbeat still lets doWork return success.
            FileLogger.e(TAG, "发送心跳失败: ${e.message}")
        }
    }
}
