/*
 * Gives the AI popup a lambda that reads the activity's message adapter afresh on each call.
 */
package com.example.dkchat

// 为 AI 浮窗提供读取当前适配器的访问闭包
internal class AiFloatingPopupGetAdapter(private val activity: ChatActivity) : () -> com.example.dkchat.ui.adapter.MessageAdapter {
    override fun invoke(): com.example.dkchat.ui.adapter.MessageAdapter {
        return activity.messageAdapter
    }
}
