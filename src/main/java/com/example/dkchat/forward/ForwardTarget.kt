package com.example.dkchat.forward

/**
 * 转发目标实体
 */
data class ForwardTarget(
    val userID: String?,            // 目标用户 ID
    val groupID: String?,           // 目标群 ID
    val conversationID: String,     // 会话 ID
    val isFromConversation: Boolean, // true=来自会话列表，false=来自通讯录
    val displayName: String         // 名称
)
