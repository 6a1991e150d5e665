/*
 * Caches merged-forward message lists under a merger client message ID in a process-wide
 * concurrent map; unlike the holders, get leaves the entry in place until remove is called.
 */
package com.example.dkchat.forward

import io.openim.android.sdk.models.Message

import java.util.concurrent.ConcurrentHashMap

/**
 * 全局合并转发消息存储。
 */
object MergerMessageSource {
    private val store = ConcurrentHashMap<String, List<Message>>()

    /**
     * Caching the same ID again replaces the earlier list.
     */
    fun cache(mergerClientMsgID: String, messages: List<Message>) {
        store[mergerClientMsgID] = messages
    }

    fun get(mergerClientMsgID: String?): List<Message>? {
        if (mergerClientMsgID.isNullOrEmpty()) return null
        return store[mergerClientMsgID]
    }

    fun remove(mergerClientMsgID: String?) {
        if (!mergerClientMsgID.isNullOrEmpty()) store.remove(mergerClientMsgID)
    }
}
