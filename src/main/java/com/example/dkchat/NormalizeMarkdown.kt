/*
 * Exposes AiChatActivity.normalizeMarkdown as a (String) -> String text transform.
 */
package com.example.dkchat

internal class NormalizeMarkdown(
    private val activity: AiChatActivity
) : (String) -> String {
    override fun invoke(text: String): String = activity.normalizeMarkdown(text)
}
