/*
 * Remembers, per group, the last announcement text the user has read, in private
 * SharedPreferences, so an announcement counts as read only until its trimmed text changes.
 */
package com.example.dkchat.util

import android.content.Context
import android.content.SharedPreferences

object AnnouncementReadStore {
    private const val PREF_NAME = "announcement_read_prefs"
    private const val KEY_PREFIX = "last_read_text_"

    private fun prefs(ctx:Context): SharedPreferences =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /** 判断当前公告文本是否已读 */
    fun isAnnouncementRead(ctx: Context, groupId: String?, announcement: String?): Boolean {
        // Null or blank input always reads as unread, and markAnnouncementRead ignores it, so such
        // an announcement is never stored as read.
        if (groupId.isNullOrBlank() || announcement.isNullOrBlank()) return false
        val saved = prefs(ctx).getString(key(groupId), null)
        return saved != null && saved == announcement.trim()
    }

    /** 记录当前公告文本为已读（以后同文本视为已读） */
    fun markAnnouncementRead(ctx: Context, groupId: String?, announcement: String?) {
        if (groupId.isNullOrBlank() || announcement.isNullOrBlank()) return
        prefs(ctx).edit().putString(key(groupId), announcement.trim()).apply()
    }

    /**
     * Group ids are trimmed, so " g1" and "g1" share one stored entry.
     */
    private fun key(groupId: String) = KEY_PREFIX + groupId.trim()
}
