/*
 * Converts entity lists back to SDK objects in order; JvmName fixes Java's facade class name.
 */
@file:JvmName("ConversationEntityKt")

package com.example.dkchat.db

import io.openim.android.sdk.models.ConversationInfo

/**
 * 批量 ConversationEntity  →  ConversationInfo 扩展函数
 */
fun List<ConversationEntity>.toConversationInfoList(): List<ConversationInfo> {
    return this.map { it.toConversationInfo() }
}
