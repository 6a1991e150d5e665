/*
 * Schedules one periodic background job that runs HeartbeatWorker through WorkManager, and lets
 * callers cancel it or read its states. All three methods address the same job by one unique name.
 * Starting again while a job under that name exists keeps the existing one, and stop or status act
 * on whatever job the name holds. The lazily created singleton keeps no state of its own, and each
 * call passes a Context to reach WorkManager.
 */
package com.example.dkchat.work

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.await

import com.example.dkchat.utils.FileLogger

import java.util.concurrent.TimeUnit

/**
 * 心跳任务管理器
 * 负责调度和管理后台心跳任务
 */
class HeartbeatManager private constructor() {
    
    companion object {
        private const val TAG = "HeartbeatManager"
        private const val HEARTBEAT_WORK_NAME = "heartbeat_work"
        
        /**
         * Created on the first getInstance call; the synchronized accessor makes concurrent first
         * callers share one object.
         */
        private var instance: HeartbeatManager? = null
        
        @Synchronized
        fun getInstance(): HeartbeatManager {
            if (instance == null) {
                instance = HeartbeatManager()
            }
            return instance!!
        }
    }
    
    /**
     * 启动心跳任务
     * @param context 应用上下文
     * @param intervalMinutes 心跳间隔（分钟），默认15分钟
     */
    fun startHeartbeat(context: Context, intervalMinutes: Long = 15) {
        // WorkManager raises any period below 15 minutes to its minimum, so a smaller
        // intervalMinutes is not honored.
        FileLogger.d(TAG, "启动心跳任务，间隔: $intervalMinutes 分钟")
        
        // 创建约束条件
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED) // 需要网络连接
            .setRequiresBatteryNotLow(true) // 电池不低
            .setRequiresStorageNotLow(true) // 存储空间不低
            .setRequiresDeviceIdle(false) // 不需要设备空闲
            .build()
        
        // 创建定期工作请求
        val heartbeatWork = PeriodicWorkRequestBuilder<HeartbeatWorker>(
            intervalMinutes, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setInitialDelay(1, TimeUnit.MINUTES) // 初始延迟1分钟
            .build()
        
        // 调度工作
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            HEARTBEAT_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP, // 保持现有的工作，避免重复
            heartbeatWork
        )
        
        // This line is logged even when KEEP left an earlier job in place. For example, calling
        // with 30 after an earlier call with 15 leaves the 15-minute schedule running.
        FileLogger.d(TAG, "心跳任务已调度")
    }
    
    /**
     * 停止心跳任务
     */
    fun stopHeartbeat(context: Context) {
        FileLogger.d(TAG, "停止心跳任务")
        // Cancelling by name stops future runs; startHeartbeat must be called again to resume
        // them.
        WorkManager.getInstance(context).cancelUniqueWork(HEARTBEAT_WORK_NAME)
    }
    
    /**
     * 获取心跳任务状态
     */
    suspend fun getHeartbeatStatus(context: Context): List<WorkInfo.State> {
        // Gives one state per job under the name, and an empty list when nothing has been
        // enqueued.
        val workInfos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(HEARTBEAT_WORK_NAME).await()
        return workInfos.map { it.state }
    }
}
