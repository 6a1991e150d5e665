/*
 * Mirrors each log line to logcat under one fixed tag and appends it to a text file in a "logs"
 * folder inside the app's internal files directory. init must run first to set the target file.
 * Until then, the level methods still reach logcat but skip the file and log an error instead.
 * File writes are queued on one background thread, so callers do not block and lines are appended
 * in the order they were queued. Each line carries a millisecond timestamp, a level letter and the
 * caller's tag.
 */
package com.example.dkchat.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * 基于文件的日志工具
 * 同时输出到logcat和文件
 */
object FileLogger {
    private const val LOG_FILE_NAME = "dkchat_debug.log"
    private const val TAG = "DKChat-DEBUG"
    
    /**
     * Null until init runs. appendToFile copies it into a local so each queued write keeps the
     * file it saw when it was queued.
     */
    private var logFile: File? = null
    
    // IO执行器 - 用于异步文件写入
    private val ioExecutor = Executors.newSingleThreadExecutor()
    
    /**
     * 初始化日志系统
     */
    fun init(context: Context) {
        try {
            // 获取应用的内部存储目录
            val logDir = File(context.filesDir, "logs")
            if (!logDir.exists()) {
                // mkdirs also creates any missing parent folders. A false result is only logged,
                // and a failure in the later file steps drops into the catch below.
                val created = logDir.mkdirs()
                Log.d(TAG, "创建日志目录结果: $created, 路径: ${logDir.absolutePath}")
            } else {
                Log.d(TAG, "日志目录已存在: ${logDir.absolutePath}")
            }
            
            // 创建日志文件
            logFile = File(logDir, LOG_FILE_NAME)
            Log.d(TAG, "日志文件路径: ${logFile?.absolutePath}")
            
            if (!logFile!!.exists()) {
                val created = logFile!!.createNewFile()
                Log.d(TAG, "创建日志文件结果: $created")
            } else {
                Log.d(TAG, "日志文件已存在")
            }
            
            // 测试写入
            val testWrite = appendToFile("=== FileLogger initialized at ${getCurrentTime()} ===")
            Log.d(TAG, "测试写入结果: $testWrite")
            
            // 检查文件是否可读写
            val canRead = logFile!!.canRead()
            val canWrite = logFile!!.canWrite()
            // This can run before the queued test write finishes, so the reported length may not
            // include it yet.
            Log.d(TAG, "日志文件可读: $canRead, 可写: $canWrite, 大小: ${logFile!!.length()}")
        } catch (e: Exception) {
            // Errors are swallowed here. If the failure came after the file was assigned, logFile
            // stays set and later appends still try that path.
            Log.e(TAG, "Error initializing log file: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * 记录调试级别日志
     */
    fun d(tag: String, message: String) {
        // Line shape is "yyyy-MM-dd HH:mm:ss.SSS D/tag: message". The caller's tag sits inside the
        // text, while logcat always sees the fixed TAG.
        val logMessage = "${getCurrentTime()} D/$tag: $message"
        Log.d(TAG, logMessage)
        appendToFile(logMessage)
    }
    
    /**
     * 记录错误级别日志
     */
    fun e(tag: String, message: String) {
        val logMessage = "${getCurrentTime()} E/$tag: $message"
        Log.e(TAG, logMessage)
        appendToFile(logMessage)
    }
    
    /**
     * 记录信息级别日志
     */
    fun i(tag: String, message: String) {
        val logMessage = "${getCurrentTime()} I/$tag: $message"
        Log.i(TAG, logMessage)
        appendToFile(logMessage)
    }
    
    /**
     * 记录警告级别日志
     */
    fun w(tag: String, message: String) {
        val logMessage = "${getCurrentTime()} W/$tag: $message"
        Log.w(TAG, logMessage)
        appendToFile(logMessage)
    }
    
    /**
     * 获取日志文件的完整路径
     */
    fun getLogFilePath(): String {
        // Returns readable placeholder text instead of null before init.
        return logFile?.absolutePath ?: "Log file not initialized"
    }
    
    /**
     * 将日志消息写入文件 - 使用单线程执行器异步写入
     */
    private fun appendToFile(message: String): Boolean {
        val file = logFile
        if (file == null) {
            Log.e(TAG, "Log file not initialized")
            return false
        }
        
        // 异步写入
        ioExecutor.execute {
            try {
                // The second argument opens the file in append mode, and use closes it after every
                // line.
                FileWriter(file, true).use { writer ->
                    writer.append("$message\n")
                }
            } catch (e: IOException) {
                Log.e(TAG, "Error writing to log file: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "Error writing to log file: ${e.message}")
            }
        }
        // True means queued, not written. Write errors only show up in logcat.
        return true
    }
    
    /**
     * 获取当前时间字符串
     */
    private fun getCurrentTime(): String {
        // Uses the device's default locale and time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        return dateFormat.format(Date())
    }
}
