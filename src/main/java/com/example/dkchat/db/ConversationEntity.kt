/*
 * Defines the Room row for the conversations table and converts it to and from the SDK's
 * ConversationInfo. toConversationInfo assigns the accessible properties directly and writes the
 * rest by reflection, each in its own try block, so a field that is missing or rejects the value
 * keeps ConversationInfo's default while the others are still copied. fromConversationInfo reads
 * the same fields, falls back to 0 or false when a read throws, and stamps updateTime with the
 * current clock instead of copying one.
 */
package com.example.dkchat.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import io.openim.android.sdk.models.ConversationInfo

/**
 * 会话表实体
 * 只用于存储 会话核心渲染字段，主键是字符串
 *
 * 与 SDK 的 [ConversationInfo] 相互转换
 *
 *@field conversationID 会话唯一标识
 *@field showName 显示名称
 *@field faceURL 头像URL
 *@field latestMsg 最新消息摘要
 *@field unreadCount 未读消息数
 *@field isPinned 是否置顶
 *@field draftText 草稿（输入框内容）
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey
    val conversationID: String,

    //  会话类型 (单聊， 群聊）
    val conversationType: Int = 0,

    // 单聊对应的用户userID / 群ID
    val userID: String? = null,
    val groupID: String? = null,

    val showName: String? = null,
    val faceURL: String? = null,
    val latestMsg: String? = null,
    val latestMsgSendTime: Long = 0L,
    val unreadCount: Int = 0,

    val draftText: String? = null,  // ? 指定 变量可以存 null
    val isPinned: Boolean = false,
    val recvMsgOpt: Int = 0,       // 消息接收选项

    val groupAtType: Int = 0,      // 群@类型

    // 阅后即焚
    val isPrivateChat: Boolean = false,
    val burnDuration: Int = 0,
    val ex: String? = null,
    val updateTime: Long = System.currentTimeMillis()// 更新时间
) {
    // 转换为 SDK 的 [ConversationInfo]
    fun toConversationInfo(): ConversationInfo {
        // Starts from a fresh ConversationInfo, so anything not copied below keeps that class's
        // own defaults.
        val conversationInfo = ConversationInfo()
        conversationInfo.conversationID = conversationID
        // 使用反射设置可能 私有字段
        try {
            // getDeclaredField looks only at fields declared on ConversationInfo itself, not
            // inherited ones. A missing name throws NoSuchFieldException, and a value the field's
            // type cannot take makes set throw; the empty catch swallows both.
            val conversationTypeField = ConversationInfo::class.java.getDeclaredField("conversationType")
            // Lifts Java access checks so a private field can be written.
            conversationTypeField.isAccessible = true
            conversationTypeField.set(conversationInfo, conversationType)
        } catch (e: Exception) {}
        // These properties are assigned directly, so null values from the entity pass straight
        // through.
        conversationInfo.userID = userID
        conversationInfo.groupID = groupID
        conversationInfo.showName = showName
        conversationInfo.faceURL = faceURL
        conversationInfo.latestMsg = latestMsg
        try {
            val latestMsgSendTimeField = ConversationInfo::class.java.getDeclaredField("latestMsgSendTime")
            latestMsgSendTimeField.isAccessible = true
            // latestMsgSendTime is a Long here, so set succeeds only if the field accepts a long
            // value; otherwise the send time is dropped without notice.
            latestMsgSendTimeField.set(conversationInfo, latestMsgSendTime)
        } catch (e: Exception) {}
        try {
            val unreadCountField = ConversationInfo::class.java.getDeclaredField("unreadCount")
            unreadCountField.isAccessible = true
            unreadCountField.set(conversationInfo, unreadCount)
        } catch (e: Exception) {}
        conversationInfo.draftText = draftText
        try {
            val isPinnedField = ConversationInfo::class.java.getDeclaredField("isPinned")
            isPinnedField.isAccessible = true
            isPinnedField.set(conversationInfo, isPinned)
        } catch (e: Exception) {}
        try {
            val recvMsgOptField = ConversationInfo::class.java.getDeclaredField("recvMsgOpt")
            recvMsgOptField.isAccessible = true
            recvMsgOptField.set(conversationInfo, recvMsgOpt)
        } catch (e: Exception) {}
        try {
            val groupAtTypeField = ConversationInfo::class.java.getDeclaredField("groupAtType")
            groupAtTypeField.isAccessible = true
            groupAtTypeField.set(conversationInfo, groupAtType)
        } catch (e: Exception) {}
        try {
            val isPrivateChatField = ConversationInfo::class.java.getDeclaredField("isPrivateChat")
            isPrivateChatField.isAccessible = true
            isPrivateChatField.set(conversationInfo, isPrivateChat)
        } catch (e: Exception) {}
        try {
            val burnDurationField = ConversationInfo::class.java.getDeclaredField("burnDuration")
            burnDurationField.isAccessible = true
            burnDurationField.set(conversationInfo, burnDuration)
        } catch (e: Exception) {}
        // updateTime is not copied into ConversationInfo, so it exists only in the local table.
        conversationInfo.ex = ex
        return conversationInfo
    }

    companion object {  // 伴生对象：kotlin中没有静态方法，转换函数放在这里，外部可以直接调用
        // 从 SDK 的 [ConversationInfo] 转换
        fun fromConversationInfo(conv: ConversationInfo): ConversationEntity {
            // A null conversationID becomes the empty string, so several such conversations share
            // one primary key, and with the DAO's REPLACE inserts only the last one written
            // survives.
            return ConversationEntity(
                conversationID = conv.conversationID ?: "",
                conversationType = try {
                    // Each try wraps a single getter, so an exception from one field falls back to
                    // its default, here 0, without losing the rest of the row.
                    conv.conversationType
                } catch (e: Exception) {
                    0
                },
                userID = conv.userID,
                groupID = conv.groupID,
                showName = conv.showName,
                faceURL = conv.faceURL,
                latestMsg = conv.latestMsg,
                latestMsgSendTime = try {
                    conv.latestMsgSendTime
                } catch (e: Exception) {
                    0L
                },
                unreadCount = try {
                    conv.unreadCount
                } catch (e: Exception) {
                    0
                },
                draftText = conv.draftText,
                isPinned = try {
                    conv.isPinned
                } catch (e: Exception) {
                    false
                },
                recvMsgOpt = try {
                    conv.recvMsgOpt
                } catch (e: Exception) {
                    0
                },
                groupAtType = try {
                    conv.groupAtType
                } catch (e: Exception) {
                    0
                },
                isPrivateChat = try {
                    conv.isPrivateChat
                } catch (e: Exception) {
                    false
                },
                burnDuration = try {
                    conv.burnDuration
                } catch (e: Exception) {
                    0
                },
                ex = conv.ex,
                updateTime = System.currentTimeMillis()
            )
        }

        // 批量转换

        fun fromConversationList(convs: List<ConversationInfo>): List<ConversationEntity> {
            // Keeps input order and size; an empty list yields an empty list, and each item gets
            // its own current-time updateTime.
            return convs.map { fromConversationInfo(it) }
        }
    }
}
