/*
 * Fetches the logged-in user's conversation list through OpenIMInitializer and caches it in
 * SessionDataCache, but only when no list is cached yet. Errors are logged and nothing else is
 * done with them.
 */
package com.example.dkchat

import com.example.dkchat.cache.SessionDataCache
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

private const val TAG = "ChatActivity"

private fun preloadConversationList() {
    try {
        val userID = OpenIMInitializer.getLoginUserID()
        // Any non-null cached list, even an empty one, counts as cached and skips the fetch.
        val cachedList = SessionDataCache.getCachedConversationList(userID)
        
        if (cachedList != null) {
            FileLogger.d(TAG, "会话列表已在缓存中，无需预加载")
            return
        }
        
        // userID is captured before the request, so the result is cached under the user who was
        // logged in when it started.
        OpenIMInitializer.getAllConversationList(object : OnBase<List<ConversationInfo>> {
            override fun onError(code: Int, error: String?) {
                FileLogger.e(TAG, "预加载会话列表失败: code=$code, error=$error")
            }

            override fun onSuccess(data: List<ConversationInfo>) {
                // Empty results are not cached, so the next call fetches again.
                if (data.isNotEmpty()) {
                    SessionDataCache.cacheConversationList(userID, data)
                    FileLogger.d(TAG, "预加载会话列表成功，缓存了 ${data.size} 个会话")
                } else {
                    FileLogger.d(TAG, "预加载会话列表为空")
                }
            }
        })
    } catch (e: Exception) {
        // Covers only exceptions raised while starting the fetch; SDK errors arrive in onError.
        FileLogger.e(TAG, "预加载会话列表异常: ${e.message}")
    }
}
