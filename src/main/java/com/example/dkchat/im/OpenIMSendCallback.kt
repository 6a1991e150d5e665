/*
 * Adapts the SDK's send callback for one outgoing message. Progress goes to an optional listener.
 * On failure, the error becomes user-facing text before it reaches the wrapped callback. On
 * success, the send sound plays and the sender's avatar is patched in an open chat screen. The
 * wrapped callback is called last, after logging and side effects. Side-effect exceptions are
 * caught and logged, so they do not block that final call.
 */
package com.example.dkchat.im

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.UserManager

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.models.Message

/**
 * 通用发送回调：
 * - 在出错时根据错误码映射常用中文提示
 * - 在成功时播放发送音效并更新消息头像
 */
class OpenIMSendCallback(
    private val recvUid: String?,
    private val recvGid: String?,
    private val message: Message,
    private val callback: OnBase<Message>?,
    private val externalOnProgress: ((String, Long) -> Unit)?
) : OnMsgSendCallback {
    override fun onError(code: Int, error: String?) {
        FileLogger.e("OpenIMInitializer", "发送消息失败: code=$code, error=$error")
        // Some codes map to fixed Chinese texts, and 10002 maps to a generic network text. Every
        // other code falls through to a text derived from the error string.
        val msg = when (code) {
            1203 -> "您已经不在该群聊".also { FileLogger.e("OpenIMInitializer", it) }
            1204 -> "该群聊已解散".also { FileLogger.e("OpenIMInitializer", it) }
            1302 -> "对方已将您拉黑".also { FileLogger.e("OpenIMInitializer", it) }
            1303 -> "对方不是您的好友".also { FileLogger.e("OpenIMInitializer", it) }
            1403 -> "群主设置了禁言".also { FileLogger.e("OpenIMInitializer", it) }
            20006 -> "对方不是您的好友或将您拉黑".also { FileLogger.e("OpenIMInitializer", it) }
            10204 -> "合并消息不支持转发到当前会话".also { FileLogger.e("OpenIMInitializer", it) }
            // The extra diagnosis is logged only when the error reports truncated JSON. The
            // returned text is the same either way.
            10002 -> {
                FileLogger.e("OpenIMInitializer", "错误代码10002分析: 这通常表示JSON解析错误或网络响应格式问题")
                if (error?.contains("unexpected end of JSON input") == true) {
                    FileLogger.e("OpenIMInitializer", "JSON解析错误: 服务器返回了空响应或不完整的JSON数据")
                    FileLogger.e("OpenIMInitializer", "可能原因: 1)网络连接中断 2)服务器内部错误 3)参数格式不正确")
                }
                "网络连接异常，请稍后重试"
            }
            else -> run {
                // Digits and whitespace are all stripped, so "err 500 timeout" becomes
                // "errtimeout".
                val suffix = error?.replace(Regex("[0-9\\s]+"), "")?.trim()
                // If stripping leaves nothing, the raw error is kept: an error of "404" stays
                // "404". A null error gives the default send-failure text.
                val finalMsg = if (suffix.isNullOrEmpty()) (error ?: "发送消息失败") else suffix
                FileLogger.e("OpenIMInitializer", "其他错误代码: $code, 错误信息: $finalMsg")
                finalMsg
            }
        }
        // Any text that isNetworkErrorString recognises, including a stripped fallback, is
        // replaced by one fixed network hint.
        val finalMsg = if (OpenIMInitializer.isNetworkErrorString(msg)) {
            "网络连接异常, 请检查网络连接状态"
        } else msg
        FileLogger.e("OpenIMInitializer", "发送失败时的参数: recvUid=$recvUid, recvGid=$recvGid, clientMsgID=${message.clientMsgID}")
        // The original code passes through unchanged, so callers can still branch on it. Only the
        // text is the mapped one.
        callback?.onError(code, finalMsg)
    }

    override fun onProgress(progress: Long) {
        FileLogger.d("OpenIMInitializer", "发送消息进度: progress=$progress")
        // A missing clientMsgID reaches the progress listener as an empty string.
        val msgId = message.clientMsgID ?: ""
        // Listener exceptions are caught here, so they do not propagate back into the SDK's
        // progress call.
        try {
            externalOnProgress?.invoke(msgId, progress)
        } catch (e: Exception) {
            FileLogger.w("OpenIMInitializer", "进度回调抛出异常: ${e.message}")
        }
    }

    override fun onSuccess(data: Message) {
        FileLogger.i("OpenIMInitializer", "发送消息成功: clientMsgID=${data.clientMsgID}, status=${data.status}, sendTime=${data.sendTime}")
        // 发送成功后播放音效
        try {
            // A failure while playing the sound is logged and does not skip the avatar update or
            // the outer callback.
            OpenIMInitializer.playNotificationSound(OpenIMInitializer.application, true)
        } catch (e: Exception) {
            FileLogger.w("OpenIMInitializer", "播放发送音效失败: ${e.message}")
        }
        
        // 发送成功后立即更新消息的头像，确保头像显示
        try {
            // The patch applies only when the current activity is ChatActivity. Otherwise nothing
            // happens, and a warning is logged only when the user or faceURL is missing.
            val activity = OpenIMInitializer.currentActivity
            if (activity is com.example.dkchat.ChatActivity) {
                val currentUserInfo = UserManager.getCurrentUser(OpenIMInitializer.application)
                if (currentUserInfo != null && !currentUserInfo.faceURL.isNullOrEmpty()) {
                    // Adapter work is posted to the main looper and runs later. Its exceptions
                    // must be caught inside the block, because the outer try has already finished
                    // by then.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        try {
                            if (activity is com.example.dkchat.ChatActivity) {
                                val messageAdapter = activity.messageAdapter
                                val targetMessage = messageAdapter.getMessageByClientId(data.clientMsgID ?: "")
                                // Only a message found by clientMsgID whose sendID equals the
                                // current account is updated. Messages from other senders stay
                                // untouched.
                                if (targetMessage != null && targetMessage.sendID == currentUserInfo.account) {
                                    messageAdapter.updateMessageAvatar(data.clientMsgID ?: "", currentUserInfo.faceURL)
                                    FileLogger.d("OpenIMInitializer", "发送成功后已更新头像: clientMsgID=${data.clientMsgID}, faceURL=${currentUserInfo.faceURL}")
                                }
                            }
                        } catch (e: Exception) {
                            FileLogger.w("OpenIMInitializer", "更新消息头像失败: ${e.message}")
                        }
                    }
                } else {
                    FileLogger.w("OpenIMInitializer", "无法更新头像: 用户信息为空或头像URL为空")
                }
            }
        } catch (e: Exception) {
            FileLogger.w("OpenIMInitializer", "更新消息头像异常: ${e.message}")
        }
        
        // This runs once the avatar update is merely scheduled, so the caller may see success
        // before the adapter changes.
        callback?.onSuccess(data)
    }
}
