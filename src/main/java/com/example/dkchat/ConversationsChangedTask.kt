/*
 * Removes hidden conversations from a changed list and passes the result to updateConversationUi.
 * Hidden status is looked up on the IO dispatcher, and the UI update runs on Main.
 */
package com.example.dkchat

import com.example.dkchat.im.ConversationEvents
import io.openim.android.sdk.models.ConversationInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 处理会话列表变更的异步任务
 * 在后台线程查询隐藏状态，然后在主线程更新 UI
 */
suspend fun conversationsChangedTask(
    fragment: ConversationFragment,
    list: List<ConversationInfo>,
    changeType: ConversationEvents.ChangeType,
    uiTimeStr: String
) {
    val hiddenIds = withContext(Dispatchers.IO) {
        hiddenConversationIds(list)
    }

    // Order is kept: for example, IDs a, b, c with b hidden give a, c.
    val filteredList = list.filter { it.conversationID !in hiddenIds }

    withContext(Dispatchers.Main) {
        updateConversationUi(fragment, changeType, uiTimeStr, list, filteredList)
    }
}
