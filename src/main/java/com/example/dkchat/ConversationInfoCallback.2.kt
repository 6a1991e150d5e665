package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

/**
 * ConversationInfo回调实现类
 * 用于获取会话信息并应用背景
 */
class ConversationInfoCallback(
    private val activity: ChatActivity
) : OnBase<ConversationInfo> {
    
    override fun onSuccess(data: ConversationInfo) {
        // 缓存会话信息
        activity.conversationInfo = data
        // 确保会话ID存在，并尝试更新标题/类型
        try {
            // If any of these throws, the rest are skipped silently, but conversationInfo is
            // already cached above.
            activity.conversationId = data.conversationID
            activity.conversationTitle = data.showName
            activity.conversationType = data.conversationType
        } catch (e: Exception) {}
        // 在UI线程中应用背景
        activity.runOnUiThread {
            // 根据会话信息显示/隐藏电话按钮
            activity.updateCallButtonVisibility()
            // Runs after the fields above are assigned, so these UI calls see the updated ID, type
            // and title.
            activity.applyChatBackgroundFromEx(data.ex)
            activity.loadGroupAnnouncementIfNeeded()
            // 标题可能在 conversationInfo 回来后才有 showName，二次刷新一次
            activity.requestConversationTitleUpdate()
        }
    }
    
    override fun onError(code: Int, error: String?) {
        // 获取会话失败时，无法获取背景，不影响主流程
        FileLogger.e("ChatActivity", "获取会话失败，无法应用背景: code=$code, error=$error")
    }
}
