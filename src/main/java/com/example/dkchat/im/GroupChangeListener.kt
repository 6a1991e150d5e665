/*
 * Keeps group caches and the visible screen in step with group change events from the IM SDK.
 * Group info changes are handled on the main looper: the face URL is cached and a
 * ConversationSettingsActivity showing the same group redraws. A ChatActivity refreshes its
 * announcement banner and receives privacy values that are read from GroupInfo by reflection.
 * Member added, deleted and changed events clear the member count and join-status caches for the
 * group. Only an addition also refetches the group's info through GroupOwnerAvatarListener, and
 * only when a user is logged in.
 */
package com.example.dkchat.im

import android.os.Handler
import android.os.Looper

import com.example.dkchat.ChatActivity
import com.example.dkchat.ConversationSettingsActivity
import com.example.dkchat.im.OpenIMInitializer.clearGroupMemberCountCache
import com.example.dkchat.im.OpenIMInitializer.clearIsJoinGroupCache
import com.example.dkchat.im.OpenIMInitializer.getGroupsInfo
import com.example.dkchat.im.OpenIMInitializer.getLoginUserID
import com.example.dkchat.im.OpenIMInitializer.groupFaceCache
import com.example.dkchat.utils.FileLogger

import io.openim.android.sdk.listener.OnGroupListener
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo

class GroupChangeListener : OnGroupListener {
    override fun onGroupInfoChanged(groupInfo: GroupInfo) {
        FileLogger.d("OpenIMInitializer", "群信息变更: groupID=${groupInfo.groupID}, groupName=${groupInfo.groupName}")
        
        // Activity access must happen on the main thread, so all cache and UI work is posted;
        // currentActivity is read when the post runs, not when the event arrives.
        Handler(Looper.getMainLooper()).post {
            // 缓存群头像 faceURL
            try {
                val gid = groupInfo.groupID ?: ""
                val face = groupInfo.faceURL ?: ""
                // Null or empty IDs and URLs are skipped, so a cached face is never overwritten
                // with an empty value.
                if (gid.isNotEmpty() && face.isNotEmpty()) {
                    groupFaceCache[gid] = face
                }
            } catch (_: Throwable) {}
            val currentActivity = OpenIMInitializer.currentActivity
            if (currentActivity is ConversationSettingsActivity) {
                if (currentActivity.groupID == groupInfo.groupID) {
                    FileLogger.d("OpenIMInitializer", "群ID匹配，更新ConversationSettingsActivity的群信息")
                    currentActivity.updateGroupInfoUI(groupInfo)
                }
            }
            if (currentActivity is ChatActivity) {
                try {
                    // 若当前正在该群聊天，刷新群公告横幅
                    val groupID = groupInfo.groupID ?: ""
                    val convId = currentActivity.intent.getStringExtra("conversation_id")
                    val groupIdExtra = currentActivity.intent.getStringExtra("group_id")
                    // A chat counts as current if its group_id extra equals the group ID exactly,
                    // or if its conversation_id contains the group ID anywhere.
                    val isCurrent = (groupIdExtra != null && groupIdExtra == groupID) || (convId != null && convId.contains(groupID))
                    if (isCurrent) {
                        FileLogger.d("OpenIMInitializer", "群信息变更(onGroupInfoChanged)，刷新ChatActivity公告: $groupID")
                        currentActivity.refreshGroupAnnouncementBanner()
                    }
                    // 同步群隐私标志到聊天页（兼容不同字段暴露方式）
                    if (groupID.isNotEmpty()) {
                        var applyInt: Int? = null
                        // The getter is tried first and the declared field second; if both fail,
                        // or the value is not an Int, applyInt stays null.
                        try {
                            val m = groupInfo.javaClass.getMethod("getApplyMemberFriend")
                            val v = m.invoke(groupInfo)
                            applyInt = v as? Int
                        } catch (_: Throwable) {
                            try {
                                val f = groupInfo.javaClass.getDeclaredField("applyMemberFriend")
                                f.isAccessible = true
                                val v = f.get(groupInfo)
                                applyInt = v as? Int
                            } catch (_: Throwable) {}
                        }
                        var ownerUserID: String? = null
                        try {
                            // Same two-step lookup for the owner; a value that is not a String
                            // yields null.
                            val m = groupInfo.javaClass.getMethod("getOwnerUserID")
                            val v = m.invoke(groupInfo)
                            ownerUserID = v as? String
                        } catch (_: Throwable) {
                            try {
                                val f = groupInfo.javaClass.getDeclaredField("ownerUserID")
                                f.isAccessible = true
                                val v = f.get(groupInfo)
                                ownerUserID = v as? String
                            } catch (_: Throwable) {}
                        }
                        // 持久化applyMemberFriend到SharedPreferences
                        if (applyInt != null) {
                            // Stored under the key applyMemberFriend_ followed by the group ID,
                            // e.g. applyMemberFriend_g1 for group g1, and apply writes it
                            // asynchronously. A null value leaves any earlier stored value
                            // untouched.
                            val prefs = currentActivity.getSharedPreferences("group_settings_cache", android.content.Context.MODE_PRIVATE)
                            prefs.edit()
                                .putInt("applyMemberFriend_$groupID", applyInt)
                                .apply()
                        }
                        
                        // Called even when one or both values are null, so the Activity receives
                        // missing values as nulls.
                        currentActivity.updateGroupPrivacySettings(groupID, applyInt, ownerUserID)
                    }
                } catch (_: Exception) {}
            }
        }
    }
    
    override fun onGroupMemberAdded(info: GroupMembersInfo) {
        try {
            val gid = info.groupID ?: ""
            // Events without a group ID are ignored entirely, caches included.
            if (gid.isEmpty()) return
            
            // 清除群成员数量缓存
            clearGroupMemberCountCache(gid)
            
            // 清除 isJoinGroup 缓存，确保重新获取最新状态
            clearIsJoinGroupCache(gid)
            
            val loginUser = getLoginUserID()
            // Both caches are already cleared at this point; only the refetch needs a logged-in
            // user.
            if (loginUser.isEmpty()) return
            
            getGroupsInfo(GroupOwnerAvatarListener(loginUser, gid), listOf(gid))
        } catch (_: Exception) {}
    }
    
    override fun onGroupMemberDeleted(info: GroupMembersInfo) {
        try {
            val gid = info.groupID ?: ""
            // Deletions clear the same two caches as additions but trigger no refetch.
            if (gid.isNotEmpty()) {
                // 清除群成员数量缓存
                clearGroupMemberCountCache(gid)
                
                // 清除群缓存
                clearIsJoinGroupCache(gid)
            }
        } catch (_: Exception) {}
    }
    
    override fun onGroupMemberInfoChanged(info: GroupMembersInfo) {
        try {
            val gid = info.groupID ?: ""
            if (gid.isNotEmpty()) {
                // 清除群成员数量及入群状态缓存
                clearGroupMemberCountCache(gid)
                clearIsJoinGroupCache(gid)
            }
        } catch (_: Exception) {}
    }
}
