/*
 * Hands a filtered conversation list to the fragment's adapter when one exists, then emits the
 * total unread count whether or not the list was updated.
 */
package com.example.dkchat

import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.ui.adapter.ConversationAdapter

import io.openim.android.sdk.models.ConversationInfo

fun ConversationFragment.applyConversationItems(
    filteredValidData: List<ConversationInfo>,
    isManualRefresh: Boolean,
    totalUnreadCount: Int
) {
    // adapter 尚未初始化时跳过列表更新
    val currentAdapter: ConversationAdapter? = try {
        adapter
    } catch (_: UninitializedPropertyAccessException) {
        null
    }
    if (currentAdapter != null) {
        currentAdapter.setItems(filteredValidData, isManualRefresh)
    }
    ConversationEvents.emitTotalUnread(totalUnreadCount)
}
