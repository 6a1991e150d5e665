/*
 * Reports how an OpenIM request to delete one conversation and clear its messages turned out. Both
 * callbacks post to the fragment's activity UI thread, log the conversation ID or the error code,
 * and show a toast. If the fragment has no activity when the callback arrives, nothing runs at
 * all, not even the log.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils

import io.openim.android.sdk.listener.OnBase

/**
 * 删除会话并清空消息回调
 */
class DeleteConversationAndClearListener(
    private val fragment: ConversationFragment,
    private val conversationID: String
) : OnBase<String> {
    
    override fun onSuccess(data: String) {
        fragment.activity?.runOnUiThread {
            FileLogger.i("Conversation", "删除会话并清空消息成功: conversationID=$conversationID")
            // The activity is read again inside the posted task because the fragment may have
            // detached after the post.
            fragment.activity?.let {
                ToastUtils.showToast(it, "已删除会话并清空消息")
            }
        }
    }
    
    override fun onError(code: Int, error: String?) {
        fragment.activity?.runOnUiThread {
            FileLogger.e("Conversation", "删除会话并清空消息失败: code=$code, error=$error")
            fragment.activity?.let {
                ToastUtils.showToast(it, "删除会话并清空消息失败: $error")
            }
        }
    }
}
