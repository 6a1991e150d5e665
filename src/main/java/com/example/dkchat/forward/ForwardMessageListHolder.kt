/*
 * Hands a list of messages over by a random UUID key kept in a process-wide concurrent map; put
 * stores it and take hands it back once.
 */
package com.example.dkchat.forward

import io.openim.android.sdk.models.Message

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 合并转发消息列表存储
 *
 * put 返回随机 key，take 按 key 取出并移除。
 */
object ForwardMessageListHolder {
    private val store = ConcurrentHashMap<String, List<Message>>()

    fun put(messages: List<Message>): String {
        val key = UUID.randomUUID().toString()
        store[key] = messages
        return key
    }

    fun take(id: String?): List<Message>? {
        if (id.isNullOrEmpty()) return null
        // Because the entry is removed, a second take with the same key returns null.
        return store.remove(id)
    }
}
