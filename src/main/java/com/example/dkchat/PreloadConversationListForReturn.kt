/*
 * Fetches the logged-in user's conversation list through OpenIMInitializer and caches it in
 * SessionDataCache. There is no check for an existing cached list, so every call sends a request.
 */
package com.example.dkchat

import com.example.dkchat.cache.SessionDataCache
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

private const val TAG = "ChatActivity"

private fun preloadConversationListForReturn() {
    try {
        val userID = OpenIMInitializer.getLoginUserID()
        // userID is read before the request, so results are stored under the user who was logged
        // in at that time.
        OpenIMInitializer.getAllConversationList(object : OnBase<List<ConversationInfo>> {
            override fun onError(code: Int, error: String?) {
                FileLogger.e(TAG, "返回前预加载会话列表失败: code=$code, error=$error")
            }

            override fun onSuccess(data: List<ConversationInfo>) {
                // An empty result skips caching, so any previously cached list is left untouched.
                if (data.isNotEmpty()) {
                    SessionDataCache.cacheConversationList(userID, data)
                    FileLogger.d(TAG, "返回前预加载会话列表成功，缓存了 ${data.size} 个会话")
                } else {
                    FileLogger.d(TAG, "返回前预加载会话列表为空")
                }
            }
        })
    } catch (e: Exception) {
        // Only synchronous setup exceptions land here; SDK failures arrive in onError.
        FileLogger.e(TAG, "返回前预加载会话列表异常: ${e.message}")
    }
}
