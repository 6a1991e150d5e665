/*
 * Saves the fetched conversation on the activity, then refreshes the call button, the chat
 * background, the group announcement and the title on the UI thread.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

/**
 * 会话信息回调
 * 负责处理会话信息获取成功后的UI更新、公告加载和背景应用
 */
internal class ConversationInfoCallback(
    private val activity: ChatActivity
) : OnBase<ConversationInfo> {
    override fun onSuccess(info: ConversationInfo) {
        activity.conversationInfo = info
        // Any exception while copying the ID, name or type is swallowed, so the UI refresh below
        // still runs with whatever fields were set.
        try {
            activity.conversationId = info.conversationID
            activity.conversationTitle = info.showName
            activity.conversationType = info.conversationType
        } catch (e: Exception) {
        }
        // The fields above are assigned on the callback's thread before the refresh calls read
        // them here.
        activity.runOnUiThread {
            activity.updateCallButtonVisibility() // 刷新音视频通话按钮显示
            activity.applyChatBackgroundFromEx(info.ex) // 按会话 ex 切换背景
            activity.loadGroupAnnouncementIfNeeded()
            activity.requestConversationTitleUpdate() // 刷新会话标题
        }
    }

    override fun onError(code: Int, error: String?) {
        // 获取会话失败时，无法获取背景，不影响主流程
        FileLogger.e("ChatActivity", "获取会话失败，无法应用背景: code=$code, error=$error")
    }
}
