/*
 * Handles the result of sending a quote message on the UI thread. On success, a reported status
 * other than 2 is overwritten with 2. The message is then added to the activity, and the list
 * scrolls to the bottom only when the activity says it should. A null message does nothing. On
 * failure the error text is shown in a toast and logged with its code.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.Message

/**
 * 引用消息发送成功回调
 * 负责处理引用消息发送成功后的消息添加、状态修正和列表滚动
 */
internal class QuoteMessageSendCallback(
    private val activity: ChatActivity
) : OnBase<Message> {
    override fun onSuccess(message: Message?) {
        activity.runOnUiThread {
            message?.let { sentMessage ->
                FileLogger.d("ChatActivity", "引用消息发送成功回调: clientMsgID=${sentMessage.clientMsgID}, status=${sentMessage.status}, sendTime=${sentMessage.sendTime}")
                if (sentMessage.status != 2) {
                    sentMessage.status = 2 // MessageStatus.Succeeded
                    FileLogger.d("ChatActivity", "修正消息状态为已发送: clientMsgID=${sentMessage.clientMsgID}, status=${sentMessage.status}")
                }
                activity.addNewMessage(sentMessage)
                // Deferred with post so the scroll decision runs in a later UI pass, after the
                // code that added the message has finished.
                activity.recyclerView.post {
                    if (activity.shouldScrollToBottom()) {
                        activity.scrollToBottom(true)
                    }
                }
            }
        }
    }
    override fun onError(code: Int, error: String?) {
        activity.runOnUiThread {
            ToastUtils.showToast(activity, "发送失败: $error", 0)
            FileLogger.e("ChatActivity", "引用消息发送失败: code=$code, message=$error")
        }
    }
}
