/*
 * Puts an already filtered conversation list into the fragment's adapter, either by full
 * replacement or by incremental update. It logs the item counts and how long the adapter call
 * took, tagged with the caller's time string. conversationsChangedTask calls it on the main
 * thread.
 */
package com.example.dkchat

import com.example.dkchat.im.ConversationEvents
import io.openim.android.sdk.models.ConversationInfo

/**
 * 更新会话列表 UI
 * 根据变更类型和适配器是否为空决定使用完全刷新还是增量更新
 */
fun updateConversationUi(
    fragment: ConversationFragment,
    changeType: ConversationEvents.ChangeType,
    uiTimeStr: String,
    list: List<ConversationInfo>,
    filteredList: List<ConversationInfo>
) {
    // 强制刷新，或者适配器为空时，使用 setItems 完全刷新
    if (changeType == ConversationEvents.ChangeType.FORCE_UPDATE || fragment.adapter.itemCount == 0) {
        // This branch also handles any non-forced change that arrives while the adapter holds 0
        // items, such as the first load.
        com.example.dkchat.utils.FileLogger.i("ConversationUpdate", "[$uiTimeStr] 执行强制更新 - 接收数据量: ${list.size}, 过滤后: ${filteredList.size}, 变更类型: $changeType, 当前适配器数量: ${fragment.adapter.itemCount}")
        // 打印前3个会话信息用于调试
        filteredList.take(3).forEachIndexed { index, info ->
            com.example.dkchat.utils.FileLogger.d("ConversationUpdate", "[$uiTimeStr] 会话[$index]: ID=${info.conversationID}, 类型=${info.conversationType}, 显示名=${info.showName}")
        }
        
        val startTime = System.currentTimeMillis()
        // Both list.size and filteredList.size are logged, so the number of hidden conversations
        // dropped can be seen in the log.
        fragment.adapter.setItems(filteredList)
        // Elapsed time is wall-clock milliseconds from currentTimeMillis, so it can jump if the
        // system clock changes.
        val elapsed = System.currentTimeMillis() - startTime
        com.example.dkchat.utils.FileLogger.i("ConversationUpdate", "[$uiTimeStr] adapter.setItems 调用完成，新的适配器数量: ${fragment.adapter.itemCount}, 耗时: ${elapsed}ms")
    } else {
        com.example.dkchat.utils.FileLogger.i("ConversationUpdate", "[$uiTimeStr] 执行普通更新 - 接收数据量: ${list.size}, 过滤后: ${filteredList.size}")
        
        val startTime = System.currentTimeMillis()
        // Every other change type goes through updateItems when the adapter already has items.
        fragment.adapter.updateItems(filteredList)
        val elapsed = System.currentTimeMillis() - startTime
        com.example.dkchat.utils.FileLogger.i("ConversationUpdate", "[$uiTimeStr] adapter.updateItems 调用完成，适配器数量: ${fragment.adapter.itemCount}, 耗时: ${elapsed}ms")
    }
}
