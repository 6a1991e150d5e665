/*
 * Handles the result of sending a plain text message, always on the UI thread. If the sent message
 * reports a status other than 2, it is set to 2 and logged. The message is then added to the
 * activity, and a scroll to the bottom follows only if the activity allows it. A null message is
 * skipped. Errors show a toast and are logged.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.Message

/**
 * 普通文本消息发送成功回调
 * 负责处理普通文本消息发送成功后的消息添加、状态修正和列表滚动
 */
internal class TextMessageSendCallback(
    private val activity: ChatActivity
) : OnBase<Message> {
    override fun onSuccess(message: Message?) {
        activity.runOnUiThread {
            message?.let { sentMessage ->
                FileLogger.d("ChatActivity", "普通文本消息发送成功回调: clientMsgID=${sentMessage.clientMsgID}, status=${sentMessage.status}, sendTime=${sentMessage.sendTime}")
                if (sentMessage.status != 2) {
                    sentMessage.status = 2 // MessageStatus.Succeeded
                    FileLogger.d("ChatActivity", "修正消息状态为已发送: clientMsgID=${sentMessage.clientMsgID}, status=${sentMessage.status}")
                }
                activity.addNewMessage(sentMessage)
                // Run through post so the scroll check happens after the code that added the
                // message has completed.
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
            FileLogger.e("ChatActivity", "消息发送失败: code=$code, message=$error")
        }
    }
}
