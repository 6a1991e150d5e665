/*
 * Runs a foreground service for the IM connection, which callers start and stop through the
 * companion helpers. On Android 12 and later, start() first checks whether the app is in the
 * foreground, then sends the start intent. onCreate creates the notification channel, and
 * onStartCommand posts the ongoing notification before it launches background work on an IO
 * coroutine. onDestroy sets isStopping, cancels the shared job and removes the notification. The
 * channel id is what ties the notification to the channel.
 */
package com.example.dkchat.service

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.dkchat.MainActivity
import com.example.dkchat.R
import com.example.dkchat.utils.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * IM长连接前台服务。
 */
class IMForegroundService : Service() {
    
    companion object {
        private const val CHANNEL_ID = "im_keep_alive"
        private const val NOTIFICATION_ID = 10086
        
        fun start(context: Context) {
            val appCtx = context.applicationContext
            
            // Android 12+: Check if app is in foreground
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // If the application context is not a DKChatApplication, the app counts as being
                // in the background and the service is not started.
                val appInForeground = (appCtx as? com.example.dkchat.DKChatApplication)?.isAppInForeground() ?: false
                if (!appInForeground) {
                    FileLogger.e("IMForegroundService", "前台服务启动被系统限制")
                    return
                }
            }
            
            val intent = Intent(appCtx, IMForegroundService::class.java)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try {
                    // After startForegroundService the service must call startForeground promptly,
                    // and onStartCommand does this as its first step.
                    ContextCompat.startForegroundService(appCtx, intent)
                } catch (e: ForegroundServiceStartNotAllowedException) {
                    FileLogger.e("IMForegroundService", "startForegroundService 被系统拒绝: ${e.message}")
                } catch (e: Exception) {
                    FileLogger.e("IMForegroundService", "startForegroundService 异常: ${e.message}")
                }
            } else {
                try {
                    appCtx.startService(intent)
                } catch (e: Exception) {
                    FileLogger.e("IMForegroundService", "startService 异常: ${e.message}")
                }
            }
        }
        
        fun stop(context: Context) {
            // Uses the passed context, not the application context, and stopping a service that is
            // not running has no effect.
            context.stopService(Intent(context, IMForegroundService::class.java))
        }
    }
    
    /**
     * The job is the parent of every coroutine launched in onStartCommand, so cancelling it in
     * onDestroy cancels them all.
     */
    private val job = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Checked before each background run, so a coroutine that begins after onDestroy skips the
     * work.
     */
    private var isStopping = false
    
    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 立即显示前台通知
        startForeground(NOTIFICATION_ID, createMinimalNotification())
        
        // 在协程中处理业务逻辑
        coroutineScope.launch {
            try {
                if (!isStopping) {
                    this@IMForegroundService.performBackgroundTasks()
                }
            } catch (e: Exception) {
                FileLogger.e("IMForegroundService", "Background task error: ${e.message}")
            }
        }
        
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again, possibly with a null intent.
        return START_STICKY
    }
    
    override fun onDestroy() {
        isStopping = true
        job.cancel()
        try {
            // Removes the notification together with the foreground state. A failure is logged so
            // that super.onDestroy still runs.
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            FileLogger.e("IMForegroundService", "Error stopping foreground: ${e.message}")
        }
        super.onDestroy()
    }
    
    private fun performBackgroundTasks() {
    }
    
    private fun createMinimalNotification(): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // These flags bring an existing MainActivity to the top instead of stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT refreshes any existing intent that uses request code 0.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("DKChat 消息服务运行中")
            .setContentText("点击返回DKChat")
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .build()
    }
    
    private fun ensureChannel() {
        // Notification channels exist only from Android 8, so earlier versions rely on the
        // builder's priority instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "IM 连接",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "用于保持与IM服务器的连接"
        }
        // Creating a channel that already exists does not duplicate it, so repeating this call on
        // each onCreate changes nothing.
        nm.createNotificationChannel(channel)
    }
}
