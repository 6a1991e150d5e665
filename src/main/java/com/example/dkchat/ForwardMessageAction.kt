/*
 * Builds a click handler that forwards a chat message. The message is parked in
 * ForwardMessageHolder, and only the returned key and the current conversation id travel in the
 * Intent to ForwardMessageActivity. A launch failure is caught and shown as a toast.
 */
package com.example.dkchat

import android.content.Intent

import com.example.dkchat.forward.ForwardMessageActivity
import com.example.dkchat.forward.ForwardMessageHolder
import com.example.dkchat.utils.ToastUtils

import io.openim.android.sdk.models.Message

// 转发消息
        internal fun ForwardMessageAction(
            message: Message,
            activity: ChatActivity
        ): () -> Unit =
            {

            try {
                    // 通过临时持有者传递消息，只在 Intent 中放入其 key
                    val key = ForwardMessageHolder.put(message)
                    val intent = Intent(activity, ForwardMessageActivity::class.java).apply {
                        putExtra("forward_holder_id", key)
                        putExtra("current_conversation_id", activity.conversationId)
                    }
                    // Started for result with request code 1010, so the forward screen's outcome
                    // comes back through this activity's result callback.
                    activity.startActivityForResult(intent, 1010)
            } catch (e: Exception) {
                    ToastUtils.showToast(activity, "无法启动转发页面: ${e.message}", 0)
            }
        }
