/*
 * Adapts AiChatActivity.copyMessageText into a (String) -> Unit callback.
 */
package com.example.dkchat

internal class CopyMessageText(
    private val activity: AiChatActivity
) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.copyMessageText(text)
    }
}
