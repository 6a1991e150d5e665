/*
 * Collects the results of several message sends that share one pending counter. Each callback
 * decrements it, and only the callback that brings it to zero calls finishWithForwardResult.
 */
package com.example.dkchat.forward

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.Message

import kotlin.jvm.internal.Ref

class AutoForwardMessagesCallback(
    private val successCount: Ref.IntRef,
    private val forwardedToCurrentConversation: Ref.BooleanRef,
    private val activity: ForwardMessageActivity,
    private val pending: Ref.IntRef,
    private val failCount: Ref.IntRef
) : OnBase<Message> {

    override fun onSuccess(data: Message?) {
        successCount.element++
        forwardedToCurrentConversation.element = true
        activity.lastForwardSuccess.add("发送到当前会话成功")
        // Example: pending starts at 2. A success takes it to 1 with no finish, and a later error
        // takes it to 0 and finishes with 1 success and 1 failure.
        pending.element--
        if (pending.element == 0) activity.finishWithForwardResult(successCount.element, failCount.element, forwardedToCurrentConversation.element)
    }

    override fun onError(code: Int, error: String?) {
        failCount.element++
        pending.element--
        activity.lastForwardErrors.add(activity.humanizeError(code, error))
        if (pending.element == 0) activity.finishWithForwardResult(successCount.element, failCount.element, forwardedToCurrentConversation.element)
    }
}
