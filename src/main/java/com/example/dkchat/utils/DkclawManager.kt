/*
 * Persists the robot account and its online status in one private SharedPreferences file; each
 * call opens the file by name, and writes go through apply, which does not wait for the disk
 * write.
 */
package com.example.dkchat.utils

import android.content.Context

/**
 * DKclaw 管理器
 *
 * 保存/读取 robotAccount 和 robotOnlineStatus 到 SharedPreferences
 *
 * SharedPreferences 存储键：
 *   "robot_account"       — String，机器人账号
 *   "robot_online_status" — Int，在线状态
 */
object DkclawManager {

    private const val PREFS = "dkclaw_prefs"
    private const val KEY_ACCOUNT = "robot_account"
    private const val KEY_ONLINE_STATUS = "robot_online_status"

    /**
     * A null account is stored as an empty string, so getRobotAccount returns "" both for null and
     * for never saved.
     */
    fun saveRobotAccount(context: Context, account: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACCOUNT, account ?: "")
            .apply()
    }

    fun getRobotAccount(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ACCOUNT, "") ?: ""
    }

    fun saveRobotOnlineStatus(context: Context, status: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_ONLINE_STATUS, status)
            .apply()
    }

    /**
     * Returns 0 when nothing was saved, the same as a saved 0.
     */
    fun getRobotOnlineStatus(context: Context): Int {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_ONLINE_STATUS, 0)
    }
}
