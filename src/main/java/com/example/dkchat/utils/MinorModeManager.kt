/*
 * Guards minor mode with a four-digit PIN kept in its own private SharedPreferences file. The file
 * holds the PIN's SHA-256 hex hash plus "enabled" and "password set" flags. setPassword checks the
 * PIN format, then writes the hash and both flags in one edit, which turns the mode on.
 * clearPassword first needs verifyPassword to pass, then removes the hash and turns both flags
 * off. Both methods notify UserEvents after queuing the edit. Verification hashes the input again
 * and compares hex strings with the stored hash.
 */
package com.example.dkchat.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.dkchat.R
import java.security.MessageDigest

/**
 * 未成年模式管理器
 * 使用SharedPreferences存储密码哈希和相关设置
 */
object MinorModeManager {
    // SharedPreferences文件名
    private const val PREF_NAME = "minor_mode_prefs"
    
    // 密码相关配置
    private const val KEY_PASSWORD_HASH = "password_hash"
    /**
     * setPassword and clearPassword always change these two flags together.
     */
    private const val KEY_PASSWORD_SET = "password_set"
    private const val KEY_ENABLED = "mode_enabled"
    
    // 密码规则
    private const val PASSWORD_MIN_LENGTH = 4
    private const val PASSWORD_MAX_LENGTH = 4
    /**
     * Accepts exactly four digits. "123", "12345" and "12a4" all fail.
     */
    private const val PASSWORD_REGEX = "^\\d{4,4}$"
    
    // 日志标签
    private const val TAG = "MinorModeManager"
    
    /**
     * 检查未成年模式是否开启
     */
    fun isMinorModeEnabled(context: Context): Boolean {
        val prefs = getSharedPreferences(context)
        // False when never written, e.g. on a fresh install.
        return prefs.getBoolean(KEY_ENABLED, false)
    }
    
    /**
     * 检查密码是否已设置
     */
    fun isPasswordSet(context: Context): Boolean {
        val prefs = getSharedPreferences(context)
        return prefs.getBoolean(KEY_PASSWORD_SET, false)
    }
    
    /**
     * 设置密码并开启未成年人模式
     * @param context 应用上下文
     * @param password 新密码
     * @return 是否设置成功
     */
    fun setPassword(context: Context, password: String): Boolean {
        // A malformed PIN is rejected before storage is touched.
        if (!isValidPassword(password)) {
            Log.e(TAG, "密码格式不正确")
            return false
        }
        
        return try {
            // 对密码进行哈希处理
            val passwordHash = hashPassword(password)
            
            // 保存到SharedPreferences
            val prefs = getSharedPreferences(context)
            // One edit writes all three keys together. apply updates the in-memory values at once
            // and writes to disk in the background.
            prefs.edit()
                .putString(KEY_PASSWORD_HASH, passwordHash)
                .putBoolean(KEY_ENABLED, true)
                .putBoolean(KEY_PASSWORD_SET, true)
                .apply()
            
            Log.d(TAG, "未成年人模式已开启，密码设置成功")
            
            // 通知UI更新
            UserEvents.emitMinorModeStatusChanged()
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "设置密码失败: ${e.message}")
            false
        }
    }
    
    /**
     * 清除密码并关闭未成年人模式
     * @param context 应用上下文
     * @param password 当前密码
     * @return 是否清除成功
     */
    fun clearPassword(context: Context, password: String): Boolean {
        // 验证密码
        if (!verifyPassword(context, password)) {
            // A wrong or malformed PIN leaves the mode and the stored hash unchanged.
            return false
        }
        
        return try {
            // 清除密码相关数据
            val prefs = getSharedPreferences(context)
            // Removes the hash itself instead of blanking it, so verifyPassword then finds null.
            prefs.edit()
                .remove(KEY_PASSWORD_HASH)
                .putBoolean(KEY_ENABLED, false)
                .putBoolean(KEY_PASSWORD_SET, false)
                .apply()
            
            Log.d(TAG, "未成年人模式已关闭，密码已清除")
            
            // 通知UI更新
            UserEvents.emitMinorModeStatusChanged()
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "清除密码失败: ${e.message}")
            false
        }
    }
    
    /**
     * 验证密码
     * @param context 应用上下文
     * @param password 输入的密码
     * @return 密码是否正确
     */
    fun verifyPassword(context: Context, password: String): Boolean {
        // Malformed input fails without reading storage.
        if (!isValidPassword(password)) {
            Log.e(TAG, "密码格式不正确")
            return false
        }
        
        return try {
            val prefs = getSharedPreferences(context)
            val storedPasswordHash = prefs.getString(KEY_PASSWORD_HASH, null)
            
            // Null when no PIN is stored, e.g. after clearPassword.
            if (storedPasswordHash == null) {
                Log.e(TAG, "未设置密码")
                return false
            }
            
            val inputPasswordHash = hashPassword(password)
            // Hashing is deterministic, so the same PIN always gives the same 64-character hex
            // string.
            val isCorrect = storedPasswordHash == inputPasswordHash
            
            Log.d(TAG, "密码验证${if (isCorrect) "成功" else "失败"}")
            isCorrect
        } catch (e: Exception) {
            Log.e(TAG, "密码验证失败: ${e.message}")
            false
        }
    }
    
    /**
     * 验证密码格式是否有效
     */
    private fun isValidPassword(password: String): Boolean {
        return password.matches(PASSWORD_REGEX.toRegex())
    }
    
    /**
     * 对密码进行哈希处理
     */
    private fun hashPassword(password: String): String {
        // 使用SHA-256进行哈希处理
        val digest = MessageDigest.getInstance("SHA-256")
        // Kotlin's toByteArray defaults to UTF-8.
        val hashBytes = digest.digest(password.toByteArray())
        
        // 转换为十六进制字符串
        val hexString = StringBuilder()
        for (b in hashBytes) {
            // A negative byte is formatted as unsigned, e.g. -1 becomes "ff". The 32 bytes give 64
            // hex characters.
            val hex = String.format("%02x", b)
            hexString.append(hex)
        }
        
        return hexString.toString()
    }
    
    /**
     * 获取SharedPreferences实例
     */
    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * 获取限制内容列表
     */
    fun getRestrictionDescriptions(context: Context): List<String> {
        // Three localized strings in a fixed order.
        return listOf(
            context.getString(R.string.minor_mode_restriction_1),
            context.getString(R.string.minor_mode_restriction_2),
            context.getString(R.string.minor_mode_restriction_3)
        )
    }
}
