/*
 * Exposes AiChatActivity.isTtsLoadingForContent as a (String) -> Boolean check on content.
 */
package com.example.dkchat

internal class TtsLoadingCheck(
    private val activity: AiChatActivity
) : (String) -> Boolean {
    override fun invoke(content: String): Boolean = activity.isTtsLoadingForContent(content)
}
