/*
 * Sends a prepared file message through OpenIMInitializer and keeps its chat row in step with the
 * upload. Progress is first set to 0, and the progress callback then moves it within 0–100. On
 * success the temporary clientMsgID is swapped for the server's in the adapter and loadedMsgKeys
 * before the row is replaced. On error a toast appears and the row is marked failed.
 */
package com.example.dkchat

import android.widget.Toast
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.Message

fun ChatActivity.sendPickedFileMessage(real: Message, recvUid: String, recvGid: String) {
    messageAdapter.updateUploadProgress(real.clientMsgID ?: "", 0)

    OpenIMInitializer.sendMessage(real, recvUid, recvGid, object : OnBase<Message> {
        override fun onSuccess(data: Message?) {
            if (data != null) {
                val oldTempId = real.clientMsgID ?: ""
                val newRealId = data.clientMsgID ?: ""
                
                // The rename is skipped when either ID is empty.
                if (oldTempId.isNotEmpty() && newRealId.isNotEmpty()) {
                    messageAdapter.updateMessageClientId(oldTempId, newRealId)
                    loadedMsgKeys.remove(oldTempId)
                    loadedMsgKeys.add(newRealId)
                }
                // Finds the row by the new ID, so the rename above must run first.
                messageAdapter.replaceMessageByClientId(newRealId, data)
                
                // 按需滚动到底部
                if (shouldScrollToBottom()) {
                    recyclerView.scrollToPosition(messageAdapter.itemCount - 1)
                }
            }
        }
        override fun onError(code: Int, error: String?) {
            ToastUtils.showToast(this@sendPickedFileMessage, "文件发送失败: $error", Toast.LENGTH_SHORT)
            messageAdapter.markMessageFailed(real.clientMsgID ?: "")
        }
    }, { id, p ->
        try {
            // For example, a progress of 104 is shown as 100; any exception here is swallowed.
            messageAdapter.updateUploadProgress(real.clientMsgID ?: id, p.toInt().coerceIn(0, 100))
        } catch (_: Exception) {}
    })
}
