/*
 * Forwards the anchor view, position and isMe flag to AiChatActivity.showMessageMenuAt as one
 * callback.
 */
package com.example.dkchat

import android.view.View

internal class ShowMessageMenu(
    private val activity: AiChatActivity
) : (View, Int, Boolean) -> Unit {
    override fun invoke(anchor: View, position: Int, isMe: Boolean) {
        activity.showMessageMenuAt(anchor, position, isMe)
    }
}
