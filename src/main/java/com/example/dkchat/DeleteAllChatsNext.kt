/*
 * Deletes a list of conversations one at a time: each call takes the item at the shared index,
 * advances the index, and passes the same index and failure count on to DeleteAllChatsCallback.
 */
package com.example.dkchat

import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.models.ConversationInfo
import kotlin.jvm.internal.Ref

/**
 * 批量删除聊天：逐个删除，每个完成后（DeleteAllChatsCallback）再删下一个，全部完成后提示结果
 */
fun deleteAllChatsNext(
    index: Ref.IntRef,
    items: List<ConversationInfo>,
    fragment: ConversationFragment,
    failCount: Ref.IntRef
) {
    // Past the end, and at once for an empty list, one toast reports success or the failure count.
    if (index.element >= items.size) {
        fragment.activity?.let {
            ToastUtils.showToast(it, if (failCount.element == 0) "已删除所有聊天" else "${failCount.element} 个聊天删除失败")
        }
        return
    }
    val item = items[index.element++]
    OpenIMInitializer.deleteConversationAndDeleteAllMsg(
        item.conversationID,
        DeleteAllChatsCallback(failCount, item, fragment, index, items)
    )
}
