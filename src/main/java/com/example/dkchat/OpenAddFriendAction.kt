/*
 * Zero-argument callback that starts AddFriendActivity from the fragment; if starting throws, it
 * shows a toast, skipped when the fragment has no activity.
 */
package com.example.dkchat

import android.content.Context
import android.content.Intent
import com.example.dkchat.utils.ToastUtils

internal class OpenAddFriendAction(private val fragment: ConversationFragment, private val ctx: Context) : Function0<Unit> {
    override fun invoke() {
        try {
            val intent = Intent(ctx, AddFriendActivity::class.java)
            fragment.startActivity(intent)
        } catch (e: Exception) {
            fragment.activity?.let { ToastUtils.showToast(it, "无法打开添加好友页面") }
        }
    }
}
