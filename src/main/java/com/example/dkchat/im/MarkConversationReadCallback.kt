/*
 * Logs whether marking one conversation as read succeeded, tagging each entry with the
 * conversation ID given at construction; nothing is passed back to the caller.
 */
package com.example.dkchat.im

import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase

/**
 * 【中文注释】标记会话为已读的回调封装
 * - onSuccess：记录成功（带前 64 字内容）
 * - onError：记录失败与错误码
 */
class MarkConversationReadCallback(private val conversationID: String) : OnBase<String> {
    /**
     * 【中文注释】标记失败回调
     * @param code 错误码
     * @param error 错误信息
     */
    override fun onError(code: Int, error: String?) {
        FileLogger.e("OpenIMInitializer", "标记会话已读失败: id=$conversationID code=$code error=$error")
    }
    override fun onSuccess(data: String?) {
        // Only the first 64 characters of data are logged, and a null reply logs as null.
        FileLogger.i("OpenIMInitializer", "标记会话已读成功: id=$conversationID data=${data?.take(64)}")
    }
}
