/*
 * Combines concurrent friend-list requests into one network call and keeps a successful result for
 * five minutes. getFriendList answers from a fresh cache entry at once. Otherwise, under the
 * object's lock, it either queues the callback behind a call already in flight or marks a call as
 * started and sends it. The Retrofit callbacks store a good body, then empty the queue and reset
 * the flag under the same lock, and then call every drained callback outside the lock.
 */
package com.example.dkchat.api

import com.example.dkchat.model.FriendListResponse
import com.example.dkchat.utils.FileLogger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * API请求管理器
 * 用于聚合请求、缓存管理
 */
object ApiRequestManager {
    private const val TAG = "ApiRequestManager"

    // ========== 好友列表 ==========
    // 缓存数据
    data class CacheEntry<T>(val value: T, val timestamp: Long)

    /**
     * Volatile because the cache is read, cleared and written outside the lock, including from
     * Retrofit's callback thread.
     */
    @Volatile
    private var friendListCache: CacheEntry<FriendListResponse>? = null

    // 缓存有效时间（5分钟）
    private const val CACHE_TTL_MS = 5 * 60 * 1000L  // 5分钟

    // 正在请求中标志
    @Volatile
    private var isFriendListRequesting = false

    // 等待中的回调列表（收集等待请求结果的回调）
    @Volatile
    private var friendListPendingCallbacks = mutableListOf<(Response<FriendListResponse>?, Throwable?) -> Unit>()

    /**
     * 获取好友列表（带聚合+缓存）
     *
     * @param friendApi FriendApi 实例
     * @param callback 回调函数
     */
    fun getFriendList(
        friendApi: FriendApi,
        pageNumber: Int = 1,
        showNumber: Int = 99999,
        callback: (Response<FriendListResponse>?, Throwable?) -> Unit
    ) {
        // Read once so the TTL test and both age log lines use the same instant.
        val now = System.currentTimeMillis()

        // 1. 检查缓存
        val cached = friendListCache
        if (cached != null) {
            // The comparison is strict: with a TTL of 300000 ms, an entry 299999 ms old is served
            // (logged as 299s) and one 300000 ms old is expired.
            if (now - cached.timestamp < CACHE_TTL_MS) {
                FileLogger.d(TAG, "使用好友列表缓存，年龄=${(now - cached.timestamp) / 1000}s")
                // A cache hit builds a new success Response around the stored body and calls back
                // on the caller's thread before returning, while misses call back later from
                // Retrofit.
                callback(Response.success(cached.value), null)
                return
            } else {
                FileLogger.d(TAG, "好友列表缓存已过期，年龄=${(now - cached.timestamp) / 1000}s")
                friendListCache = null
            }
        }

        // 2. 检查是否已有请求在进行中
        synchronized(this) {
            // Checking and setting the flag inside one lock means only the first caller sends a
            // request, and later callers only queue.
            if (isFriendListRequesting) {
                FileLogger.d(TAG, "好友列表请求已在进行中，加入等待队列")
                friendListPendingCallbacks.add(callback)
                return
            }

            // 3. 开始新请求
            isFriendListRequesting = true
            // The starting caller is queued too, so it is notified by the same drain loop as the
            // waiters.
            friendListPendingCallbacks.add(callback)
        }

        FileLogger.d(TAG, "开始请求好友列表")

        friendApi.getFriendList(pageNumber, showNumber).enqueue(object : Callback<FriendListResponse> {
            override fun onResponse(call: Call<FriendListResponse>, response: Response<FriendListResponse>) {
                // 保存到缓存
                if (response.isSuccessful && response.body() != null) {
                    // Only successful responses with a body are cached, so after an HTTP error the
                    // next call goes to the network again.
                    friendListCache = CacheEntry(response.body()!!, System.currentTimeMillis())
                    FileLogger.d(TAG, "好友列表请求成功，已缓存")
                }

                // 通知所有等待的回调
                val callbacksToNotify = synchronized(this@ApiRequestManager) {
                    // The list is copied and cleared, and the flag is reset, in one locked block.
                    // A caller arriving afterwards therefore starts a new request and is never
                    // left in a list that has already been drained.
                    val list = friendListPendingCallbacks.toList()
                    friendListPendingCallbacks.clear()
                    isFriendListRequesting = false
                    list
                }

                // Callbacks run outside the lock so a slow callback does not block new callers,
                // and each one is wrapped so one that throws cannot stop the rest.
                callbacksToNotify.forEach { pendingCallback ->
                    try {
                        pendingCallback(response, null)
                    } catch (e: Exception) {
                        FileLogger.e(TAG, "通知回调失败: ${e.message}")
                    }
                }
            }

            // This path is taken when no HTTP response arrives, so every waiter gets a null
            // response and the throwable.
            override fun onFailure(call: Call<FriendListResponse>, t: Throwable) {
                FileLogger.e(TAG, "好友列表请求失败: ${t.message}")

                // 通知所有等待的回调
                val callbacksToNotify = synchronized(this@ApiRequestManager) {
                    val list = friendListPendingCallbacks.toList()
                    friendListPendingCallbacks.clear()
                    isFriendListRequesting = false
                    list
                }

                callbacksToNotify.forEach { pendingCallback ->
                    try {
                        pendingCallback(null, t)
                    } catch (e: Exception) {
                        FileLogger.e(TAG, "通知回调失败: ${e.message}")
                    }
                }
            }
        })
    }

    /**
     * 清除好友列表缓存（用于强制刷新）
     */
    fun clearFriendListCache() {
        // Only the cache is cleared, so a request in flight still finishes and refills the cache
        // if it succeeds.
        friendListCache = null
        FileLogger.d(TAG, "已清除好友列表缓存")
    }

}
