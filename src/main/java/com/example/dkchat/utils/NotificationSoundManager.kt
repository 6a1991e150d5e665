/*
 * Keeps one on/off flag for notification sounds in its own private SharedPreferences file. The
 * flag counts as on until something turns it off. Toggling reads the current value, writes its
 * inverse and returns the new value.
 */
package com.example.dkchat.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * 通知音开关管理器
 * 使用SharedPreferences存储通知音开关状态
 */
object NotificationSoundManager {
    // SharedPreferences文件名
    private const val PREF_NAME = "notification_sound_prefs"
    
    // 通知音开关状态键名
    private const val KEY_SOUND_ENABLED = "sound_enabled"
    
    /**
     * 获取通知音开关状态
     * @param context 应用上下文
     * @return 是否开启通知音
     */
    fun isSoundEnabled(context: Context): Boolean {
        val prefs = getPrefs(context)
        // Defaults to true when never set.
        return prefs.getBoolean(KEY_SOUND_ENABLED, true)
    }
    
    /**
     * 设置通知音开关状态
     * @param context 应用上下文
     * @param enabled 是否开启通知音
     */
    fun setSoundEnabled(context: Context, enabled: Boolean) {
        val prefs = getPrefs(context)
        // apply updates the in-memory value at once and saves to disk in the background.
        prefs.edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply()
    }
    
    /**
     * 切换通知音开关状态
     * @param context 应用上下文
     * @return 切换后的状态
     */
    fun toggleSoundEnabled(context: Context): Boolean {
        val current = isSoundEnabled(context)
        // If sound is on, this turns it off and returns false.
        val newState = !current
        setSoundEnabled(context, newState)
        return newState
    }
    
    /**
     * 获取SharedPreferences实例
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
}
