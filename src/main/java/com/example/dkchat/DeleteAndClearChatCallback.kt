package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.ToastUtils

import io.openim.android.sdk.listener.OnBase

class DeleteAndClearChatCallback(
    private val fragment: ConversationFragment,
    private val conversationID: String
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        // If the fragment has no activity, nothing runs, not even the log line.
        fragment.activity?.runOnUiThread {
            FileLogger.e("Conversation", "删除聊天失败: code=$code, error=$error")
            fragment.activity?.let { ToastUtils.showToast(it, "删除聊天失败: $error") }
        }
    }

    override fun onSuccess(data: String) {
        // The local record and list entry go only after the server delete succeeds. The record goes
        // even when the screen has been left meanwhile.
        FriendUtils.deleteConversationFromDatabase(conversationID)
        fragment.activity?.runOnUiThread {
            FileLogger.i("Conversation", "删除聊天成功: conversationID=$conversationID")
            fragment.activity?.let { ToastUtils.showToast(it, "已删除聊天") }
            fragment.shatterAndRemove(conversationID)
        }
    }
}
