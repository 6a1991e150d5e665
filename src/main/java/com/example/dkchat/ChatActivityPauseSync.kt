/*
 * Runs inside a coroutine when the activity pauses. It saves or clears the conversation draft,
 * marks the conversation read, then suspends for 100 ms and resets the group @ type. The steps run
 * in that order, and a failure in either of the first two skips the third.
 */
package com.example.dkchat

import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import kotlinx.coroutines.delay

/**
 * onPause 时异步保存草稿、标记会话已读并清除群聊 @ 标识
 */
suspend fun ChatActivity.syncOnPause(currentCid: String?, draftText: String) {
        // 如果没有当前会话，不执行操作
        if (currentCid.isNullOrEmpty()) {
            return
        }
        
        try {
            // 1. 如果有未发送的草稿，保存草稿
            if (draftText.isNotEmpty() && draftText != "@") {
                FileLogger.d("ChatActivity", "Activity暂停(异步)，保存草稿: $currentCid")
                OpenIMInitializer.setConversationDraft(currentCid, draftText)
            } else {
                // 清除该会话的草稿（如果之前有保存）
                FileLogger.d("ChatActivity", "Activity暂停(异步)，清空草稿: $currentCid")
                OpenIMInitializer.setConversationDraft(currentCid, "")
            }
            
            // 2. 标记当前会话内的所有消息为已读
            FileLogger.d("ChatActivity", "Activity暂停(异步)，标记会话已读: $currentCid")
            OpenIMInitializer.markConversationRead(currentCid)
        } catch (e: Exception) {
            // 忽略错误，不影响流程
            FileLogger.e("ChatActivity", "onPause 异步操作异常: ${e.message}")
            // Returning here means the @ reset below is never tried after a draft or read failure.
            return
        }
        
        // 3. 延迟清除群聊 @ 相关标识
        try {
            // The type and source ID are resolved from this cid before the delay, and a failure
            // here is swallowed without logging.
            val (conversationType, userID) = resolveSessionTypeAndSourceID(currentCid)
            delay(100) // 延迟 100ms
            try {
                // Passes 0 as the @ type for this conversation, and any error is dropped silently.
                OpenIMInitializer.setConversationGroupAtType(
                    currentCid,
                    0,
                    conversationType,
                    userID
                )
            } catch (e: Exception) {
                // 忽略错误，不影响流程
            }
        } catch (e: Exception) {
            // 忽略错误，不影响流程
        }
    }
