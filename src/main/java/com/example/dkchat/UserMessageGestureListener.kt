/*
 * Works the same as the AI listener, but for a user message: a double tap passes the bound message
 * to onMessageRead, and onDown returns true to claim each gesture.
 */
package com.example.dkchat

import android.view.GestureDetector
import android.view.MotionEvent

class UserMessageGestureListener(
    private val onMessageRead: (AiChatActivity.AiChatMessage) -> Unit,
    private val item: AiChatActivity.AiChatMessage
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean = true
    override fun onDoubleTap(e: MotionEvent): Boolean {
        onMessageRead(item)
        return true
    }
}
