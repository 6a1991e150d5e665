/*
 * Receives the conversation lookup made for an incoming message, refreshes the FriendUtils
 * conversation cache when info arrives, and hands the message back to
 * OpenIMAdvanceMsgListener.processNewMessage together with a do-not-disturb flag.
 */
package com.example.dkchat.im

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.FriendUtils

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.Message

    internal class ConversationInfoCallback(
        private val sourceID: String,
        private val msg: Message,
        private val owner: OpenIMAdvanceMsgListener
    ) : OnBase<ConversationInfo> {
        override fun onError(code: Int, error: String) {
            FileLogger.e("OpenIMInitializer", "获取会话信息失败: sourceID=${sourceID}, sessionType=${msg.sessionType}, code=$code, error=$error")
            // 获取失败时按未设置免打扰处理
            owner.processNewMessage(msg, false)
        }
        override fun onSuccess(ci: ConversationInfo?) {
            // A null result falls back to 0, so only a returned recvMsgOpt of 2 passes true; for
            // example recvMsgOpt 1 or a null result passes false, the same as a failed lookup.
            val opt = ci?.recvMsgOpt ?: 0
            FileLogger.d("OpenIMInitializer", "获取会话信息成功: conversationID=${ci?.conversationID}, recvMsgOpt=$opt , groupAtType=${ci?.groupAtType}")
            // 获取到最新会话信息后同步更新缓存
            if (ci != null) {
                FriendUtils.updateConversationIfNeeded(ci)
            }
            owner.processNewMessage(msg, opt == 2)
        }
    }
