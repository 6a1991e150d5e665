/*
 * Handles the result of an OpenIM re-login made during a conversation fetch. On success it repeats
 * the fetch on the UI thread with the original page and refresh flags. On failure it logs the code
 * and message.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger

class FetchConversationsReloginCallback(
    private val timeStr: String,
    private val fragment: ConversationFragment,
    private val isManualRefresh: Boolean,
    private val firstPage: Boolean
) : (Boolean, Int, String?) -> Unit {
    override fun invoke(success: Boolean, code: Int, msg: String?) {
        if (success) {
            FileLogger.d("ConversationUpdate", "[$timeStr] OpenIM重新登录成功")
            fragment.activity?.runOnUiThread {
                fragment.fetchConversations(firstPage, isManualRefresh)
            }
        } else {
            FileLogger.e("ConversationUpdate", "[$timeStr] OpenIM重新登录失败: code=$code, msg=$msg")
            // Automatic refreshes only log the failure. Only a manual pull-to-refresh stops the
            // spinner and shows the login-expired dialog.
            if (isManualRefresh) {
                fragment.activity?.runOnUiThread {
                    if (fragment.swipeRefresh.isRefreshing) {
                        fragment.swipeRefresh.isRefreshing = false
                        FileLogger.d("ConversationUpdate", "[$timeStr] OpenIM未登录，停止SwipeRefresh刷新状态")
                    }
                    fragment.showLoginExpiredDialog()
                }
            }
        }
    }
}
