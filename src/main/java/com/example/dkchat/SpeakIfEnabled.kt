/*
 * Wraps AiChatActivity.speakIfEnabled as a (String) -> Unit callback taking text.
 */
package com.example.dkchat

internal class SpeakIfEnabled(
    private val activity: AiChatActivity
) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.speakIfEnabled(text)
    }
}
