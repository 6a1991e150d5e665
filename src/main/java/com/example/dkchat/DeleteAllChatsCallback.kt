/*
 * Receives the server result for one conversation in a sequential bulk delete and starts the next
 * delete through deleteAllChatsNext, passing on the shared index, item list and failure counter. A
 * failure is counted and the chain resumes on the main looper. A success first deletes the local
 * database row and then the list entry, and resumes only once removal completes.
 */
package com.example.dkchat

import android.os.Handler
import android.os.Looper

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.FriendUtils

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

import kotlin.jvm.internal.Ref

class DeleteAllChatsCallback(
    private val failCount: Ref.IntRef, private val item: ConversationInfo,
    private val fragment: ConversationFragment, private val index: Ref.IntRef,
    private val items: List<ConversationInfo>
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        failCount.element++
        FileLogger.e("Conversation", "批量删除聊天失败: code=$code, error=$error")
        Handler(Looper.getMainLooper()).post {
            try {
                deleteAllChatsNext(index, items, fragment, failCount)
            } catch (_: Exception) {
            }
        }
    }

    override fun onSuccess(data: String) {
        // 删除本地数据库记录
        FriendUtils.deleteConversationFromDatabase(item.conversationID)

        // 从会话列表中安全移除，完成后继续删除下一个
        fragment.removeConversationSafely(item.conversationID) {
            // Any exception from the next step is dropped here, so the list removal that runs this
            // block does not fail because of it.
            try {
                deleteAllChatsNext(index, items, fragment, failCount)
            } catch (_: Exception) {
            }
        }
    }
}
