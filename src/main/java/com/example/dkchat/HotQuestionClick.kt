/*
 * Wraps AiChatActivity.onHotQuestionClick as a (String) -> Unit callback taking the question.
 */
package com.example.dkchat

internal class HotQuestionClick(
    private val activity: AiChatActivity
) : (String) -> Unit {
    override fun invoke(question: String) {
        activity.onHotQuestionClick(question)
    }
}
