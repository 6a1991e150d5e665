/*
 * Exposes AiChatActivity.parseQuickQuestions as a function returning a string paired with a list
 * of strings.
 */
package com.example.dkchat

import kotlin.Pair

internal class ParseQuickQuestions(
    private val activity: AiChatActivity
) : (String) -> Pair<String, List<String>> {
    override fun invoke(text: String): Pair<String, List<String>> =
        activity.parseQuickQuestions(text)
}
