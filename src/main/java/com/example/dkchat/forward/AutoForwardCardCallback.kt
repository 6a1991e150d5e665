/*
 * Reports the outcome of one card send to ForwardMessageActivity and ends the forward flow right
 * away, because it waits on no other send.
 */
package com.example.dkchat.forward

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.Message

import kotlin.jvm.internal.Ref

class AutoForwardCardCallback(
    private val successCount: Ref.IntRef,
    private val forwardedToCurrentConversation: Ref.BooleanRef,
    private val activity: ForwardMessageActivity,
    private val failCount: Ref.IntRef
) : OnBase<Message> {

    override fun onSuccess(data: Message?) {
        // The counts and the flag sit in shared Ref boxes, so every holder of these boxes sees
        // these updates.
        successCount.element++
        forwardedToCurrentConversation.element = true
        activity.lastForwardSuccess.add("发送到当前会话成功")
        activity.finishWithForwardResult(successCount.element, failCount.element, forwardedToCurrentConversation.element)
    }

    override fun onError(code: Int, error: String?) {
        // The error is recorded before finishWithForwardResult runs.
        failCount.element++
        activity.lastForwardErrors.add(activity.humanizeError(code, error))
        activity.finishWithForwardResult(successCount.element, failCount.element, forwardedToCurrentConversation.element)
    }
}
