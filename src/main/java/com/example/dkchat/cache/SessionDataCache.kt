/*
 * Keeps in-memory conversation lists per user id and message lists per conversation id, and
 * records each write time in one shared timestamp map. The timestamp keys carry a
 * "conversation_list_" or "messages_" prefix, so both kinds of entry share that map without
 * clashing. Expiry is checked lazily: reading an entry older than five minutes removes it and
 * returns null. Nothing expires without a read.
 */
package com.example.dkchat.cache

import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.Message
import java.util.concurrent.ConcurrentHashMap

/**
 * 会话数据缓存管理
 * 用于缓存会话列表和聊天记录
 */
object SessionDataCache {
    
    /**
     * Both content maps are keyed by the raw id. Every write and clear must update the matching
     * prefixed timestamp as well.
     */
    private val conversationListCache = ConcurrentHashMap<String, List<ConversationInfo>>()
    private val conversationMessagesCache = ConcurrentHashMap<String, List<Message>>()
    private val cacheTimestamps = ConcurrentHashMap<String, Long>()
    
    // 缓存过期时间：5分钟
    private const val CACHE_EXPIRY_TIME = 5 * 60 * 1000L
    
    /**
     * 缓存会话列表
     */
    fun cacheConversationList(userId: String, conversations: List<ConversationInfo>) {
        conversationListCache[userId] = conversations
        cacheTimestamps["conversation_list_$userId"] = System.currentTimeMillis()
    }
    
    /**
     * 获取缓存的会话列表
     */
    fun getCachedConversationList(userId: String): List<ConversationInfo>? {
        val timestamp = cacheTimestamps["conversation_list_$userId"]
        // The age must strictly exceed five minutes. With a write at t=0, a read at 300000 ms
        // still returns the list, while a read at 300001 ms evicts it. An entry with no timestamp
        // is returned as stored.
        if (timestamp != null && System.currentTimeMillis() - timestamp > CACHE_EXPIRY_TIME) {
            conversationListCache.remove(userId)
            cacheTimestamps.remove("conversation_list_$userId")
            return null
        }
        return conversationListCache[userId]
    }
    
    /**
     * 缓存会话聊天记录
     */
    fun cacheConversationMessages(conversationId: String, messages: List<Message>) {
        // Writing again replaces the list and restarts its five-minute window.
        conversationMessagesCache[conversationId] = messages
        cacheTimestamps["messages_$conversationId"] = System.currentTimeMillis()
    }
    
    /**
     * 获取缓存的会话聊天记录
     */
    fun getCachedConversationMessages(conversationId: String): List<Message>? {
        val timestamp = cacheTimestamps["messages_$conversationId"]
        if (timestamp != null && System.currentTimeMillis() - timestamp > CACHE_EXPIRY_TIME) {
            conversationMessagesCache.remove(conversationId)
            cacheTimestamps.remove("messages_$conversationId")
            return null
        }
        return conversationMessagesCache[conversationId]
    }
    
    /**
     * 清除指定会话的聊天记录缓存
     */
    fun clearConversationCache(conversationId: String) {
        // Removes the timestamp together with the list, so no orphan timestamp stays in the shared
        // map.
        conversationMessagesCache.remove(conversationId)
        cacheTimestamps.remove("messages_$conversationId")
    }
    
    /**
     * 清除会话列表缓存
     */
    fun clearConversationListCache(userId: String) {
        conversationListCache.remove(userId)
        cacheTimestamps.remove("conversation_list_$userId")
    }
    
    /**
     * 清除所有缓存
     */
    fun clearAllCache() {
        // Clearing the timestamp map too keeps it consistent with the emptied content maps.
        conversationListCache.clear()
        conversationMessagesCache.clear()
        cacheTimestamps.clear()
    }
}
