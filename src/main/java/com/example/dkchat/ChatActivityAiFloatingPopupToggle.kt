/*
 * Implements the AI popup's show/hide callback for the input area, posting to the UI thread so
 * callers on other threads are handled.
 */
package com.example.dkchat

import android.widget.LinearLayout

// 为 AI 浮窗提供输入区显隐切换
internal class AiFloatingPopupToggle(private val activity: ChatActivity) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        activity.runOnUiThread {
            // 切换输入容器
            activity.findViewById<LinearLayout>(R.id.layoutInputContainer)?.let {
                it.visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE
            }
            // 同步输入区显隐
            activity.layoutInput.visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE
        }
    }
}
