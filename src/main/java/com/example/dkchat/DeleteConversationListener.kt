/*
 * Reports how an OpenIM request to delete one conversation turned out. Each result is logged and
 * toasted on the fragment's activity UI thread. When no activity is attached, both the log and the
 * toast are skipped.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils

import io.openim.android.sdk.listener.OnBase

/**
 * 删除会话回调
 */
class DeleteConversationListener(
    private val fragment: ConversationFragment,
    private val conversationID: String
) : OnBase<String> {
    
    override fun onSuccess(data: String) {
        fragment.activity?.runOnUiThread {
            FileLogger.i("Conversation", "删除会话成功: conversationID=$conversationID")
            // The activity is checked again here because it can go away between posting and
            // running this task.
            fragment.activity?.let {
                ToastUtils.showToast(it, "已删除会话")
            }
        }
    }
    
    override fun onError(code: Int, error: String?) {
        fragment.activity?.runOnUiThread {
            FileLogger.e("Conversation", "删除会话失败: code=$code, error=$error")
            fragment.activity?.let {
                ToastUtils.showToast(it, "删除会话失败: $error")
            }
        }
    }
}
