/*
 * Handles the result of sending an audio message. On either outcome it switches to the UI thread
 * and updates the adapter entry keyed by the local message's clientMsgID.
 */
package com.example.dkchat

import android.widget.Toast
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.Message

/**
 * 音频消息发送回调实现类
 * 处理音频消息发送成功和失败的回调
 */
class AudioMessageSendCallback(
    private val activity: ChatActivity,
    private val message: Message
) : OnBase<Message> {
    
    override fun onSuccess(data: Message?) {
        activity.runOnUiThread {
            // A null result leaves the local entry untouched.
            if (data != null) {
                // The status is set on the returned object before it replaces the local one, and a
                // null clientMsgID is matched as an empty string.
                data.status = 2
                // 用返回的消息对象替换本地消息
                activity.messageAdapter.replaceMessageByClientId(message.clientMsgID ?: "", data)
            }
        }
    }
    
    override fun onError(code: Int, error: String?) {
        // 音频发送失败处理
        activity.runOnUiThread {
            // On failure, status 3 is set on the local entry, keyed the same way as on success.
            activity.messageAdapter.updateMessageStatus(message.clientMsgID ?: "", 3)
            ToastUtils.showToast(activity, "音频发送失败: $error", Toast.LENGTH_SHORT)
        }
    }
}
