/*
 * Hands a single message over by a random UUID key kept in a process-wide concurrent map; put
 * stores it and take returns it once.
 */
package com.example.dkchat.forward

import io.openim.android.sdk.models.Message

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 单条消息转发中转存储
 *
 * put 返回随机 key，take 按 key 取出并移除。
 */
object ForwardMessageHolder {
    private val store = ConcurrentHashMap<String, Message>()

    fun put(message: Message): String {
        val key = UUID.randomUUID().toString()
        store[key] = message
        return key
    }

    fun take(id: String?): Message? {
        // A null or empty id returns null without touching the map.
        if (id.isNullOrEmpty()) return null
        return store.remove(id)
    }
}
