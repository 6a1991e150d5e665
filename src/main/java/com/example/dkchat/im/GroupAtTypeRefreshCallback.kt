/*
 * Handles the re-fetch of one conversation started by SetGroupAtTypeCallback: a failure is only
 * logged with the conversation ID, and a non-null result is emitted to ConversationEvents as a
 * one-item list.
 */
package com.example.dkchat.im

import com.example.dkchat.utils.FileLogger

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

/**
 * 以会话ID回调，拉取最新会话的回调
 */
class GroupAtTypeRefreshCallback(
    private val conversationID: String
) : OnBase<ConversationInfo> {
    override fun onError(code: Int, error: String?) {
        FileLogger.e("OpenIMInitializer", "拉取最新会话失败: id=$conversationID code=$code error=$error")
    }

    override fun onSuccess(data: ConversationInfo?) {
        data?.let { ConversationEvents.emitChanged(listOf(it)) }
    }
}
