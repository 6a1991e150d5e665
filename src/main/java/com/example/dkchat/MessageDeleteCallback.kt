/*
 * Handles one message's result within a batch delete, sharing the counters, the deleted-ID set and
 * the progress dialog with its sibling callbacks. Each result bumps the success or failure count
 * first, then completedCount. The callback that lands on totalCount calls
 * handleBatchDeleteComplete from the UI thread.
 */
package com.example.dkchat

import androidx.appcompat.app.AlertDialog
import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase
import java.util.concurrent.atomic.AtomicInteger

/**
 * 消息删除回调实现类
 * 用于统计删除操作的结果
 */
class MessageDeleteCallback(
    private val successCount: AtomicInteger,
    private val completedCount: AtomicInteger,
    private val messageId: String,
    private val successfullyDeletedMessages: MutableSet<String>,
    private val activity: ChatActivity,
    private val progressDialog: AlertDialog,
    private val totalCount: Int,
    private val failureCount: AtomicInteger
) : OnBase<String> {
    
    override fun onSuccess(data: String?) {
        val success = successCount.incrementAndGet()
        
        // 记录成功删除的消息ID
        synchronized(successfullyDeletedMessages) {
            // Writes lock on the shared set because sibling callbacks may add to it from other
            // threads.
            successfullyDeletedMessages.add(messageId)
        }
        // completedCount is bumped after the success is recorded, so the final completer sees a
        // full set and count.
        val completed = completedCount.incrementAndGet()
        FileLogger.d("ChatActivity", "删除消息成功: messageId=$messageId, 成功数: $success")
        
        // 更新进度
        activity.runOnUiThread {
            progressDialog.setMessage("删除进度: $completed/${totalCount}")
            
            // 如果所有消息都处理完成，显示结果
            if (completed == totalCount) {
                activity.handleBatchDeleteComplete(progressDialog, successCount.get(), failureCount.get(), totalCount, successfullyDeletedMessages)
            }
        }
    }
    
    override fun onError(code: Int, error: String?) {
        failureCount.incrementAndGet()
        val completed = completedCount.incrementAndGet()
        FileLogger.e("ChatActivity", "删除消息失败: messageId=$messageId, code=$code, error=$error")
        
        // 更新进度
        activity.runOnUiThread {
            progressDialog.setMessage("删除进度: $completed/${totalCount}")
            
            // 如果所有消息都处理完成，显示结果
            if (completed == totalCount) {
                // Both counters are read on the UI thread, after every completion has been
                // counted.
                activity.handleBatchDeleteComplete(progressDialog, successCount.get(), failureCount.get(), totalCount, successfullyDeletedMessages)
            }
        }
    }
}
