/*
 * Reports the outcome of pinning a conversation. On failure it logs and passes false. On success
 * it logs at most 64 characters of the reply and passes true. Only then does it request the
 * conversation by type and source ID, so PinnedRefreshCallback can broadcast it.
 */
package com.example.dkchat.im

import com.example.dkchat.utils.FileLogger

import io.openim.android.sdk.listener.OnBase

/**
 * 设置置顶(pinned)回调：成功后重新拉取该会话最新信息并回调外部以刷新 UI
 */
class SetPinnedCallback(
    private val conversationID: String,
    private val onResult: ((Boolean) -> Unit)?,
    private val conversationType: Int,
    private val sourceID: String
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        FileLogger.e("OpenIMInitializer", "设置置顶失败: id=$conversationID code=$code error=$error")
        onResult?.invoke(false)
    }

    override fun onSuccess(data: String?) {
        FileLogger.i("OpenIMInitializer", "设置置顶成功: id=$conversationID data=${data?.take(64)}")
        onResult?.invoke(true)
        OpenIMInitializer.getConversation(
            PinnedRefreshCallback(conversationID),
            conversationType,
            sourceID
        )
    }
}
