/*
 * Reports the result of clearing one conversation's messages: each SDK callback switches to the
 * fragment's activity UI thread, logs the outcome and shows a toast.
 */
package com.example.dkchat

import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase

class ClearMessagesCallback(
    private val fragment: ConversationFragment,
    private val conversationID: String
) : OnBase<String> {

    /**
     * 清空消息成功回调
     * @param data 返回数据
     */
    override fun onSuccess(data: String) {
        // If no activity is attached when the callback fires, nothing is posted, so not even the
        // log line is written.
        fragment.activity?.runOnUiThread {
            com.example.dkchat.utils.FileLogger.i("Conversation", "清空消息成功: conversationID=$conversationID")
            // The activity is read again because the fragment may detach before the posted block
            // runs; in that case the log is written but the toast is skipped.
            fragment.activity?.let {
                ToastUtils.showToast(it, "已清空所有消息")
            }
        }
    }

    /**
     * 清空消息失败回调
     * @param code 错误码
     * @param error 错误信息
     */
    override fun onError(code: Int, error: String?) {
        fragment.activity?.runOnUiThread {
            com.example.dkchat.utils.FileLogger.e("Conversation", "清空消息失败: code=$code, error=$error")
            fragment.activity?.let {
                ToastUtils.showToast(it, "清空消息失败: $error")
            }
        }
    }
}
