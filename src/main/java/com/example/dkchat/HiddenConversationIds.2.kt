package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.FriendUtils

import io.openim.android.sdk.models.ConversationInfo

/**
 * A failed lookup skips only that item. A null conversationID is checked and stored as an empty
 * string.
 */
fun hiddenConversationIds(validData: List<ConversationInfo>): Set<String> {
                    val s = mutableSetOf<String>()
                    validData.forEach {
                        try {
                            if (FriendUtils.isConversationHidden(it.conversationID ?: "")) {
                                s.add(it.conversationID ?: "")
                            }
                        } catch (e: Exception) {
                            FileLogger.e("ConversationUpdate", "查询会话隐藏状态失败: ${e.message}")
                        }
                    }
                    return s
                }
