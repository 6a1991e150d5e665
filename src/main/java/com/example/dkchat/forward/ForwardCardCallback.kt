/*
 * Tracks the outcome of sending a card to one ForwardTarget within a batch of sends. Each outcome
 * updates shared Ref counters and message lists and logs through FileLogger. It then hands
 * everything to ForwardMessageActivity.checkDone, along with pending and totalTasks, which this
 * callback never changes itself.
 */
package com.example.dkchat.forward

import com.example.dkchat.utils.FileLogger

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.Message

import kotlin.jvm.internal.Ref

class ForwardCardCallback(
    private val successCount: Ref.IntRef,
    private val target: ForwardTarget,
    private val activity: ForwardMessageActivity,
    private val forwardedToCurrentConversation: Ref.BooleanRef,
    private val successMessages: MutableList<String>,
    private val pending: Ref.IntRef,
    private val failCount: Ref.IntRef,
    private val errorMessages: MutableList<String>,
    private val totalTasks: Ref.IntRef
) : OnBase<Message> {

    override fun onSuccess(data: Message?) {
        // Example: with currentConversationId "a_b_c" and target.userID "b", the split gives [a,
        // b, c], so the target counts as current. A null currentConversationId leaves only the
        // equality test.
        successCount.element++
        if (target.conversationID == activity.currentConversationId ||
            (target.userID != null && activity.currentConversationId?.split("_")?.contains(target.userID) == true)
        ) {
            // Current when the conversation IDs are equal, or the non-null userID is one of the
            // underscore-separated parts of the current conversation ID.
            forwardedToCurrentConversation.element = true
            FileLogger.d("Forward", "发送到当前会话: ${target.displayName}")
        }
        FileLogger.d("Forward", "名片发送成功: ${target.displayName}")
        successMessages.add("发送到 ${target.displayName} 成功")
        ForwardMessageActivity.checkDone(pending,  activity,successCount,failCount,successMessages,errorMessages,forwardedToCurrentConversation,totalTasks)
    }

    override fun onError(code: Int, error: String?) {
        // The failure is counted and its humanized text is stored before checkDone, so checkDone
        // sees this error in both.
        failCount.element++
        FileLogger.e("Forward", "名片发送失败: ${target.displayName}, code=$code, error=$error")
        errorMessages.add("发送到 ${target.displayName} 失败：${activity.humanizeError(code, error)}")
        ForwardMessageActivity.checkDone(pending,  activity,successCount,failCount,successMessages,errorMessages,forwardedToCurrentConversation,totalTasks)
    }
}
