/*
 * Reacts to the result of clearing a conversation's messages. A failure is logged and shown in a
 * toast. On success it shows a toast, sets history_cleared on the activity's returnIntent, and
 * sets that intent as the RESULT_OK result. When sourceID is non-empty it then fetches that
 * conversation again through OpenIMInitializer.
 */
package com.example.dkchat

import android.app.Activity
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

/**
 * 清空聊天记录回调
 */
internal class ClearHistoryCallback(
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
            // The flag goes onto the activity's existing returnIntent, so it sits alongside any
            // extras already put there.
            activity.returnIntent.putExtra("history_cleared", true)
            activity.setResult(Activity.RESULT_OK, activity.returnIntent)
        }
        // sourceID 非空时重新获取会话信息
        if (sourceID.isNotEmpty()) {
            val targetConversationID = sourceID
            // sourceID is used as the conversation ID, together with the activity's
            // conversationType.
            OpenIMInitializer.getConversation(object : OnBase<ConversationInfo> {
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
