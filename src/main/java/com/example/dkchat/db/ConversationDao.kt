package com.example.dkchat.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * 会话表数据操作
 *
 * [conversationID]: 会话唯一标识
 */
@Dao
interface ConversationDao {

    // 查询所有会话（按最新消息时间排序）
    @Query("SELECT * FROM conversations ORDER BY latestMsgSendTime DESC")
    suspend fun getAllConversations(): List<ConversationEntity>

    // 查询所有会话（响应式）
    // 表数据变化时自动更新（Flow）
    @Query("SELECT * FROM conversations ORDER BY latestMsgSendTime DESC")
    fun getAllConversationsFlow(): Flow<List<ConversationEntity>>

    // 根据 conversationID 查询单个会话
    @Query("SELECT * FROM conversations WHERE conversationID = :conversationID")
    suspend fun getConversationById(conversationID: String): ConversationEntity?

    // 插入单个
    // 主键冲突时替换
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConversation(conversation: ConversationEntity)

    // 批量插入更新
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConversations(conversations: List<ConversationEntity>)

    // 删除单个会话
    @Query("DELETE FROM conversations WHERE conversationID = :conversationID") // @Query 是原生 SQL 语句
    suspend fun deleteConversation(conversationID: String)

    // 删除所有会话
    @Query("DELETE FROM conversations")
    suspend fun deleteAllConversations()

    // 更新会话的 updateTime
    @Query("UPDATE conversations SET updateTime = :updateTime WHERE conversationID = :conversationID")
    suspend fun updateConversationTime(conversationID: String, updateTime: Long = System.currentTimeMillis())
}
