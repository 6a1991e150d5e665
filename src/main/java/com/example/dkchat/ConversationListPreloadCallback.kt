/*
 * Receives the result of a background conversation-list fetch for one user and passes a non-empty
 * list to SessionDataCache under that userId; an error or an empty list is only logged.
 */
package com.example.dkchat

import com.example.dkchat.cache.SessionDataCache
import com.example.dkchat.utils.FileLogger

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

/**
 * 会话列表预加载回调 - 后台预加载，不影响主流程
 */
class ConversationListPreloadCallback(
    private val userId: String
) : OnBase<List<ConversationInfo>> {
    override fun onError(code: Int, msg: String?) {
        FileLogger.e("ChatActivity", "后台预加载会话列表失败: code=$code, error=$msg")
        // 静默失败，不影响主流程
    }

    override fun onSuccess(data: List<ConversationInfo>) {
        // An empty result skips the cache call entirely, so this callback never hands an empty
        // list to the cache.
        if (data.isNotEmpty()) {
            // 缓存预加载的数据
            SessionDataCache.cacheConversationList(userId, data)
            FileLogger.d("ChatActivity", "后台预加载会话列表成功，缓存了 ${data.size} 个会话")
        } else {
            FileLogger.d("ChatActivity", "后台预加载会话列表为空")
        }
    }
}
