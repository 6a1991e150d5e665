/*
 * Keeps the app-lock state in one private SharedPreferences file behind a process-wide singleton.
 * It stores a SHA-256 hex hash of the password, an enabled flag, a wrong-attempt counter, a
 * lockout deadline and timestamps in epoch milliseconds. Password screens call setPassword or
 * verifyPassword together with the attempt and lockout methods. Callers record the time the app
 * goes to the background, and shouldShowUnlockScreen compares that time with now. Every write uses
 * apply(), so a later read in the same process sees the value at once while the disk write
 * finishes asynchronously.
 */
package com.example.dkchat

import android.content.Context
import android.content.SharedPreferences

import com.example.dkchat.utils.UserEvents

import java.security.MessageDigest
import java.util.Base64

class AppLockManager private constructor(context: Context) {
    private val PREF_NAME = "app_lock_prefs"
    private val KEY_PASSWORD = "app_lock_password"
    private val KEY_ENABLED = "app_lock_enabled"
    private val KEY_LAST_ACTIVE_TIME = "app_lock_last_active_time"
    private val KEY_APP_BACKGROUND_TIME = "app_lock_background_time"
    // 错误尝试计数与锁定截止时间
    private val KEY_WRONG_ATTEMPTS = "app_lock_wrong_attempts"
    private val KEY_LOCKOUT_UNTIL = "app_lock_lockout_until"
    
    /**
     * MODE_PRIVATE keeps this file private to the app, and its values survive process restarts.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    
    companion object {
        @Volatile
        private var instance: AppLockManager? = null
        
        fun getInstance(context: Context): AppLockManager {
            // This is double-checked locking: the volatile read skips the lock once an instance
            // exists, and the second check inside the lock stops two threads from each creating
            // one.
            return instance ?: synchronized(this) {
                // The application context is stored so the singleton never keeps an Activity
                // alive.
                instance ?: AppLockManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    /**
     * 设置密码
     */
    fun setPassword(password: String) {
        // 使用SHA-256对密码进行加密
        val encodedPassword = sha256(password)
        sharedPreferences.edit().putString(KEY_PASSWORD, encodedPassword).apply()
    }

    /**
     * 设置密码并启用应用锁，然后发送状态变更通知
     */
    fun setPasswordAndEnable(password: String) {
        // The hash is written before the flag, so isAppLockEnabled turns true only once a password
        // is stored.
        setPassword(password)
        setAppLockEnabled(true)
        // 通知应用锁状态变更
        UserEvents.emitAppLockStatusChanged()
    }
    
    /**
     * 验证密码
     */
    fun verifyPassword(password: String): Boolean {
        // When no password is stored, every attempt fails, even an empty string.
        val encodedPassword = sharedPreferences.getString(KEY_PASSWORD, null) ?: return false
        return encodedPassword == sha256(password)
    }

    /**
     * 增加错误尝试次数
     * @return 当前错误次数
     */
    fun incrementWrongAttempts(): Int {
        // The counter starts at 0 when the key is absent, so the first wrong attempt returns 1.
        val attempts = sharedPreferences.getInt(KEY_WRONG_ATTEMPTS, 0) + 1
        sharedPreferences.edit().putInt(KEY_WRONG_ATTEMPTS, attempts).apply()
        return attempts
    }

    /**
     * 重置错误尝试次数
     */
    fun resetWrongAttempts() {
        sharedPreferences.edit().putInt(KEY_WRONG_ATTEMPTS, 0).apply()
    }

    /**
     * 设置锁定截止时间（毫秒时间戳）
     */
    fun startLockout(durationMs: Long) {
        val until = System.currentTimeMillis() + durationMs
        // The counter is reset together with the deadline, so counting starts again at 1 after a
        // lockout.
        sharedPreferences.edit().putLong(KEY_LOCKOUT_UNTIL, until).putInt(KEY_WRONG_ATTEMPTS, 0).apply()
    }

    /**
     * 是否处于锁定期
     */
    fun isLockedOut(): Boolean {
        val until = sharedPreferences.getLong(KEY_LOCKOUT_UNTIL, 0L)
        // The default of 0 means no lockout. For example, until = now + 30000 stays true for the
        // next 30 seconds.
        return until > System.currentTimeMillis()
    }

    /**
     * 获取剩余锁定时间（毫秒）
     */
    fun getLockoutRemainingMillis(): Long {
        val until = sharedPreferences.getLong(KEY_LOCKOUT_UNTIL, 0L)
        val remaining = until - System.currentTimeMillis()
        // The value is clamped so that an expired or missing deadline gives 0 rather than a
        // negative number.
        return if (remaining > 0) remaining else 0L
    }

    /**
     * 清除锁定并重置错误次数
     */
    fun clearLockout() {
        // Once the key is removed, isLockedOut reads the default 0 and returns false.
        sharedPreferences.edit().remove(KEY_LOCKOUT_UNTIL).putInt(KEY_WRONG_ATTEMPTS, 0).apply()
    }
    
    /**
     * SHA-256加密
     */
    private fun sha256(input: String): String {
        return try {
            // Kotlin's toByteArray uses UTF-8, so the same text always hashes the same way.
            val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
            // Each byte becomes two lowercase hex digits (0xAB gives "ab"), making a 64-character
            // string.
            bytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // 如果加密失败，返回Base64编码的原始字符串作为备用方案
            Base64.getEncoder().encodeToString(input.toByteArray())
        }
    }
    
    /**
     * 检查应用锁是否启用
     */
    fun isAppLockEnabled(): Boolean {
        return sharedPreferences.getBoolean(KEY_ENABLED, false)
    }
    
    /**
     * 设置应用锁状态
     */
    fun setAppLockEnabled(enabled: Boolean) {
        sharedPreferences.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
    
    /**
     * 更新最后活跃时间
     */
    fun updateLastActiveTime() {
        sharedPreferences.edit().putLong(KEY_LAST_ACTIVE_TIME, System.currentTimeMillis()).apply()
    }
    
    /**
     * 检查是否应该显示解锁界面（超过1分钟未活动）
     */
    fun shouldShowUnlockScreen(): Boolean {
        // A disabled lock never asks for unlock, whatever timestamps are stored.
        if (!isAppLockEnabled()) {
            return false
        }
        
        val backgroundTime = getAppBackgroundTime()
        val currentTime = System.currentTimeMillis()
        val timeInBackground = currentTime - backgroundTime
        
        // 如果没有记录到后台时间，或者后台时间小于1分钟，不显示解锁界面
        return backgroundTime != 0L && timeInBackground > 1 * 60 * 1000
    }
    
    /**
     * 清空应用锁
     */
    fun clearAppLock() {
        // The wrong-attempt count and the lockout deadline are left untouched here.
        sharedPreferences.edit()
            .remove(KEY_PASSWORD)
            .remove(KEY_ENABLED)
            .remove(KEY_LAST_ACTIVE_TIME)
            .remove(KEY_APP_BACKGROUND_TIME)
            .apply()

        // 通知应用锁状态变更
        UserEvents.emitAppLockStatusChanged()
    }
    
    /**
     * 记录应用进入后台的时间
     */
    fun saveAppBackgroundTime(timestamp: Long) {
        // The timestamp must be in epoch milliseconds, because shouldShowUnlockScreen subtracts it
        // from System.currentTimeMillis().
        sharedPreferences.edit().putLong(KEY_APP_BACKGROUND_TIME, timestamp).apply()
    }
    
    /**
     * 获取应用进入后台的时间
     */
    fun getAppBackgroundTime(): Long {
        return sharedPreferences.getLong(KEY_APP_BACKGROUND_TIME, 0L)
    }
    
    /**
     * 清除应用后台时间记录
     */
    fun clearAppBackgroundTime() {
        // Until a new time is saved, shouldShowUnlockScreen returns false because the stored value
        // reads as 0.
        sharedPreferences.edit().remove(KEY_APP_BACKGROUND_TIME).apply()
    }
}
