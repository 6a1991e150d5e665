/*
 * Turns the file at realPath into an OpenIM image message and sends it. It first re-keys the
 * placeholder tempMessage in the adapter and loadedMsgKeys to the new message's client id on Main.
 * The send callback re-keys again to the id the server returns, replaces the adapter entry and may
 * scroll. A null message, a send error and a thrown exception each mark the entry failed and show
 * a toast. Every branch keeps the local file.
 */
package com.example.dkchat

import android.widget.Toast

import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.Message

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 处理图片消息的发送
 */
class ImageMessageSender(
        private val activity: ChatActivity,
        private val tempMessage: Message,
        private val realPath: Ref.ObjectRef<String>
) {

    /**
     * Suspends only for the withContext(Dispatchers.Main) blocks; message creation runs on the
     * caller's dispatcher, and the function returns before the send completes.
     */
    suspend fun send() {
        try {
            FileLogger.d("ChatActivity", "createAndSendImageMessage: 调用OpenIM SDK创建图片消息，路径: ${realPath.element}")
            // A null result takes the else branch, which marks the placeholder failed by its temp
            // id.
            val imp =
                    com.example.dkchat.im.OpenIMInitializer.createImageMessageFromFullPath(
                            realPath.element
                    )
            FileLogger.d("ChatActivity", "createAndSendImageMessage: 图片消息创建结果: ${imp != null}")
            if (imp != null) {
                // 更新临时消息的ClientMsgID，以便后续更新
                withContext(Dispatchers.Main) {
                    // This must happen before sending, so later callbacks can find the adapter
                    // entry under imp's id; null ids become empty strings.
                    activity.messageAdapter.updateMessageClientId(
                            tempMessage.getClientMsgID() ?: "",
                            imp.clientMsgID ?: ""
                    )

                    // 更新本地媒体路径映射
                    activity.messageAdapter.setLocalMediaPath(
                            imp.clientMsgID ?: "",
                            realPath.element
                    )

                    // 同步更新已加载消息键
                    val oldClient = tempMessage.getClientMsgID()
                    val newClient = imp.clientMsgID
                    // With a temp id "a" and a new id "b", loadedMsgKeys drops "a" and gains "b";
                    // blank ids are skipped, so no empty key is added.
                    if (!oldClient.isNullOrBlank()) activity.loadedMsgKeys.remove(oldClient)
                    if (!newClient.isNullOrBlank()) activity.loadedMsgKeys.add(newClient)
                }

                // 直接发送消息
                val recvUid = if (activity.conversationType == 1) activity.conversationInfo?.userID else null
                // conversationType 1 sends to the conversation's userID and 3 to its groupID; any
                // other value passes null for both.
                val recvGid = if (activity.conversationType == 3) activity.conversationInfo?.groupID else null
                FileLogger.d("ChatActivity", "createAndSendImageMessage: 发送参数 conversationType=${activity.conversationType}, recvUid=$recvUid, recvGid=$recvGid")
                FileLogger.d("ChatActivity", "createAndSendImageMessage: 开始发送图片消息")
                // Completion is reported only through this callback, which may run after send()
                // has returned.
                OpenIMInitializer.sendMessage(
                        imp,
                        recvUid,
                        recvGid,
                        object : OnBase<io.openim.android.sdk.models.Message> {
                            override fun onSuccess(data: io.openim.android.sdk.models.Message?) {
                                FileLogger.d("ChatActivity", "图片消息发送成功")
                                // 更新消息ID映射
                                if (data != null) {
                                    // A null data still logs success but changes nothing in the
                                    // UI.
                                    activity.runOnUiThread {
                                        val oldClientId = imp.clientMsgID ?: ""
                                        val newClientId = data.clientMsgID ?: ""
                                        // Re-keys only when both ids are non-empty; if the server
                                        // returns the same id, the remove then add leaves the set
                                        // unchanged.
                                        if (oldClientId.isNotEmpty() && newClientId.isNotEmpty()) {
                                            activity.messageAdapter.updateMessageClientId(
                                                oldClientId,
                                                newClientId
                                            )
                                            activity.loadedMsgKeys.remove(oldClientId)
                                            activity.loadedMsgKeys.add(newClientId)
                                        }

                                        // 用服务器消息替换适配器中的临时消息
                                        activity.messageAdapter.replaceMessageByClientId(newClientId, data)

                                        // 滚动到最新消息
                                        if (activity.shouldScrollToBottom()) {
                                            // Scrolls to the last position, e.g. itemCount 10
                                            // gives position 9, only when shouldScrollToBottom
                                            // allows it.
                                            activity.recyclerView.scrollToPosition(
                                                activity.messageAdapter.itemCount - 1
                                            )
                                        }
                                    }
                                }
                                // 发送成功，保留本地文件路径
                                FileLogger.d("ChatActivity", "createAndSendImageMessage: 发送成功，保留本地文件: ${realPath.element}")
                            }

                            override fun onError(code: Int, error: String?) {
                                activity.runOnUiThread {
                                    FileLogger.e("ChatActivity", "图片消息发送失败: $error")
                                    ToastUtils.showToast(activity, "图片发送失败: $error", Toast.LENGTH_SHORT)
                                    // Uses imp's id because the adapter entry was re-keyed to it
                                    // before sending, unlike the earlier failure paths, which
                                    // still use the temp id.
                                    activity.messageAdapter.markMessageFailed(imp.clientMsgID ?: "")
                                }
                                // 失败也要保留本地文件以便显示
                                FileLogger.d("ChatActivity", "createAndSendImageMessage: 发送失败，保留临时文件以便显示: ${realPath.element}")
                            }
                        }
                )
            } else {
                withContext(Dispatchers.Main) {
                    FileLogger.e("ChatActivity", "创建图片消息失败")
                    ToastUtils.showToast(activity, "创建图片消息失败", Toast.LENGTH_SHORT)
                    activity.messageAdapter.markMessageFailed(tempMessage.getClientMsgID() ?: "")
                }
                FileLogger.d("ChatActivity", "createAndSendImageMessage: 创建消息失败，保留临时文件以便显示: ${realPath.element}")
            }
        } catch (e: Exception) {
            // Covers exceptions from creation and the first Main block; exceptions thrown later
            // inside the send callbacks are not caught here.
            withContext(Dispatchers.Main) {
                FileLogger.e("ChatActivity", "图片处理异常: ${e.message}")
                ToastUtils.showToast(activity, "图片处理失败: ${e.message}", Toast.LENGTH_SHORT)
                activity.messageAdapter.markMessageFailed(tempMessage.getClientMsgID() ?: "")
            }
            FileLogger.d("ChatActivity", "createAndSendImageMessage: 图片处理异常，保留临时文件以便显示: ${realPath.element}")
        }
    }
}
