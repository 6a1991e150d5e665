/*
 * Builds the set of hidden conversation IDs with one FriendUtils lookup per conversation;
 * conversationsChangedTask calls it on the IO dispatcher.
 */
package com.example.dkchat

import com.example.dkchat.utils.FriendUtils
import io.openim.android.sdk.models.ConversationInfo

/**
 * 逐个查询会话的隐藏状态，返回隐藏会话的 ID 集合
 */
fun hiddenConversationIds(list: List<ConversationInfo>): Set<String> {
    val result = mutableSetOf<String>()
    
    for (info in list) {
        try {
            val isHidden = FriendUtils.isConversationHidden(info.conversationID ?: "")
            if (isHidden) {
                result.add(info.conversationID ?: "")
            }
        } catch (e: Exception) {
            com.example.dkchat.utils.FileLogger.e("ConversationUpdate", "查询会话隐藏状态失败: ${e.message}")
        }
    }
    
    return result
}
