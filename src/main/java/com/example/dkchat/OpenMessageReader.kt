/*
 * Forwards a chosen message to AiChatActivity.openMessageReader as a plain function callback.
 */
package com.example.dkchat

internal class OpenMessageReader(
    private val activity: AiChatActivity
) : (AiChatActivity.AiChatMessage) -> Unit {
    override fun invoke(message: AiChatActivity.AiChatMessage) {
        activity.openMessageReader(message)
    }
}
