/*
 * Handles one message's result within a batch local delete. Every instance shares the counters,
 * the deleted-ID set and the progress dialog with its siblings. Each result updates the progress
 * text on the UI thread. The single callback whose completion brings the count to totalCount asks
 * the activity to show the batch outcome.
 */
package com.example.dkchat

import androidx.appcompat.app.AlertDialog
import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase
import java.util.concurrent.atomic.AtomicInteger

/**
 * 本地消息删除回调实现类
 * 用于统计本地消息删除操作的结果
 */
class LocalMessageDeleteCallback(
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
        // The success count and the set are updated before completedCount. So when the last
        // completion is seen, every earlier success is already recorded.
        val success = successCount.incrementAndGet()
        FileLogger.d("ChatActivity", "删除本地消息成功: messageId=$messageId, 成功数: $success")
        
        // 记录成功删除的消息ID
        synchronized(successfullyDeletedMessages) {
            successfullyDeletedMessages.add(messageId)
        }
        val completed = completedCount.incrementAndGet()
        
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
        val failure = failureCount.incrementAndGet()
        val completed = completedCount.incrementAndGet()
        FileLogger.e("ChatActivity", "删除本地消息失败: messageId=$messageId, code=$code, error=$error")
        
        // 更新进度
        activity.runOnUiThread {
            progressDialog.setMessage("删除进度: $completed/${totalCount}")
            
            // 如果所有消息都处理完成，显示结果
            if (completed == totalCount) {
                // This passes the failure value this callback read before counting its own
                // completion, while the success count is read at UI time.
                activity.handleBatchDeleteComplete(progressDialog, successCount.get(), failure, totalCount, successfullyDeletedMessages)
            }
        }
    }
}
