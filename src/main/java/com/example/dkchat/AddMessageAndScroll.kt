/*
 * Adds a message through addNewMessage, then scrolls to the last row only if either scroll check
 * passes.
 */
package com.example.dkchat

import io.openim.android.sdk.models.Message

private fun ChatActivity.addMessageAndScroll(message: Message) {
    addNewMessage(message) // 使用统一方法添加消息
    // 只有当用户在底部时才滚动
    if (shouldScrollToBottom() || isUserAtBottom()) {
        recyclerView.scrollToPosition(messageAdapter.itemCount - 1)
    }
}
