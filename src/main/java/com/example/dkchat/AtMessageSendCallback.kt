/*
 * Handles the result of sending an @ mention message, always switching to the UI thread. On
 * success it forces the status to 2 when the SDK reports anything else. It then adds the message
 * to the activity and scrolls to the bottom if the activity allows it. A null message is ignored.
 * On failure it shows a toast and logs the code.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.Message

/**
 * @消息发送成功回调
 * 负责处理@消息发送成功后的消息添加、状态修正和列表滚动
 */
internal class AtMessageSendCallback(
    private val activity: ChatActivity
) : OnBase<Message> {
    override fun onSuccess(message: Message?) {
        activity.runOnUiThread {
            message?.let { sentMessage ->
                FileLogger.d("ChatActivity", "@消息发送成功回调: clientMsgID=${sentMessage.clientMsgID}, status=${sentMessage.status}, sendTime=${sentMessage.sendTime}")
                if (sentMessage.status != 2) {
                    sentMessage.status = 2 // MessageStatus.Succeeded
                    FileLogger.d("ChatActivity", "修正消息状态为已发送: clientMsgID=${sentMessage.clientMsgID}, status=${sentMessage.status}")
                }
                activity.addNewMessage(sentMessage)
                // Posted to the RecyclerView so the scroll check runs later, after the code that
                // added the message has finished.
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
            FileLogger.e("ChatActivity", "@消息发送失败: code=$code, message=$error")
        }
    }
}
