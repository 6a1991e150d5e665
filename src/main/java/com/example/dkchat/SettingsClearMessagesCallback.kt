/*
 * Reacts to the result of clearing a conversation's messages from the settings screen. A failure
 * is logged and shown in a toast with the SDK error text. Success is logged and shown in a toast,
 * but sets no activity result. When sourceID is non-empty it then fetches that conversation again
 * through OpenIMInitializer.
 */
package com.example.dkchat

import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

/**
 * 清空消息回调
 */
internal class SettingsClearMessagesCallback(
    private val activity: ConversationSettingsActivity,
    private val sourceID: String,
    private val id: String
) : OnBase<String> {

    override fun onError(code: Int, error: String?) {
        activity.runOnUiThread {
            FileLogger.e(activity.TAG, "清空消息失败: code=$code, error=$error")
            ToastUtils.showToast(activity, "清空失败: $error")
        }
    }

    override fun onSuccess(data: String) {
        activity.runOnUiThread {
            FileLogger.i(activity.TAG, "清空消息成功: conversationID=$id")
            ToastUtils.showToast(activity, "已清空所有消息")
        }
        // sourceID 非空时重新获取会话信息
        if (sourceID.isNotEmpty()) {
            val targetConversationID = sourceID
            // sourceID is used as the conversation ID, together with the activity's
            // conversationType.
            OpenIMInitializer.getConversation(object : OnBase<ConversationInfo> {
                // A failed refresh is only logged; the success toast has already been queued.
                override fun onError(code: Int, error: String?) {
                    FileLogger.e(activity.TAG, "清空后刷新会话失败: code=$code, error=$error")
                }

                override fun onSuccess(data: ConversationInfo?) {
                    activity.runOnUiThread {
                        // 这里不需要额外操作
                    }
                }
            }, activity.conversationType, targetConversationID)
        }
    }
}
