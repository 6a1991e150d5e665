/*
 * Receives OpenIM SDK message callbacks and routes them into whichever screen is currently in
 * front. A new message goes from onRecvNewMessage through an optional conversation lookup, which
 * records the message's send time as that conversation's last-read time. It then reaches
 * processNewMessage, which decides whether the message belongs to the open ChatActivity, pushes it
 * into that screen, and finally asks OpenIMInitializer to play a notification sound. Revocations
 * are dispatched by the type of the foreground activity, and viewer-style screens set
 * ConversationEvents flags before finishing themselves. State shared across calls lives in
 * OpenIMInitializer (current activity, login user, last-read times) and ConversationEvents, while
 * most of the remaining callbacks only log.
 */
package com.example.dkchat.im

import com.example.dkchat.ChatActivity
import com.example.dkchat.forward.ForwardMessageActivity
import com.example.dkchat.forward.MergerMessageSource
import com.example.dkchat.ui.media.MediaViewerActivity
import com.example.dkchat.ui.reader.TextReaderActivity
import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.C2CReadReceiptInfo
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.GroupMessageReceipt
import io.openim.android.sdk.models.KeyValue
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.RevokedInfo
import org.json.JSONObject

/**
 * Holds no fields of its own. Everything it consults is read fresh on each callback from
 * OpenIMInitializer, the current activity and ConversationEvents.
 */
internal class OpenIMAdvanceMsgListener : OnAdvanceMsgListener {
    /**
     * Every path through this method ends in exactly one call to processNewMessage. Those paths
     * are an empty sourceID, a lookup that returns data, a lookup that returns null, a lookup
     * error, or an exception thrown while starting the lookup.
     */
    override fun onRecvNewMessage(msg: Message) {
        FileLogger.d("OpenIMInitializer", "收到新消息: clientMsgID=${msg.clientMsgID}, type=${msg.contentType}")
        val myUid = OpenIMInitializer.getLoginUserID()

        // 计算会话来源ID（单聊取对方用户ID，群聊直接用groupID）
        val sourceID = when (msg.sessionType) {
            // For a one-to-one message the peer is whichever side is not the logged-in user. For
            // example, sendID "u1", recvID "u2" and login "u2" give sourceID "u1". If the login
            // user sent it, recvID is used instead.
            1 -> if (msg.sendID == myUid) msg.recvID else msg.sendID
            // Group session types 2 and 3 use groupID, and a null groupID becomes "" so the lookup
            // is skipped. Any other session type, such as 4, also yields "".
            2, 3 -> msg.groupID ?: ""
            else -> ""
        }

        // sourceID is never null here, so this is effectively an emptiness check. An empty id goes
        // straight to processing without touching last-read time.
        if (sourceID.isNullOrEmpty()) {
            // 不完整的消息，直接处理
            processNewMessage(msg)
            return
        }

        try {
            FileLogger.d("OpenIMInitializer", "获取会话信息: sourceID=$sourceID, sessionType=${msg.sessionType}")
            // The lookup is callback based, so processNewMessage runs only once the SDK answers
            // through onSuccess or onError, not when this call returns.
            OpenIMClient.getInstance().conversationManager.getOneConversation(
                object : OnBase<ConversationInfo> {
                    override fun onSuccess(data: ConversationInfo?) {
                        if (data != null) {
                            FileLogger.d("OpenIMInitializer", "会话信息: 未读数=${data.unreadCount}, conversationID=${data.conversationID}, latestMsgSendTime=${data.latestMsgSendTime}")
                            
                            // 使用新消息的发送时间，也就是当前收到的消息的时间戳
                            val lastReadTime = msg.sendTime ?: 0L
                            // The conversation's last-read time is set to this message's sendTime,
                            // or 0L when sendTime is null, before the message is processed.
                            OpenIMInitializer.setLastReadTime(data.conversationID, lastReadTime)
                            FileLogger.d("OpenIMInitializer", "更新会话${data.conversationID}的lastReadTime=$lastReadTime（新消息的发送时间）")
                            
                            // 处理消息
                            processNewMessage(msg)
                        } else {
                            // 在onSuccess回调中处理消息，即使获取会话信息失败
                            processNewMessage(msg)
                        }
                    }

                    override fun onError(code: Int, error: String?) {
                        FileLogger.e("OpenIMInitializer", "获取会话信息失败: $error (代码: $code)")
                        // 在onError回调中处理消息，确保消息被处理
                        processNewMessage(msg)
                    }
                }, sourceID, msg.sessionType
            )
        } catch (e: Exception) {
            FileLogger.e("OpenIMInitializer", "获取会话信息异常: ${e.message}")
            // 在catch块中处理消息，确保消息被处理
            processNewMessage(msg)
        }
    }

    /**
     * muted defaults to false and is only forwarded to playNotificationSound.
     * isCurrentConversation starts false and becomes true only when a session-type branch below
     * matches the open chat. The sound call at the end runs even when no activity, or a different
     * activity, is in front.
     */
    fun processNewMessage(msg: Message, muted: Boolean = false) {
        // 检查当前页面，同步更新当前会话
        val ctx = OpenIMInitializer.getCurrentActivity()
        var isCurrentConversation = false
        
        // The screen is recognised by its simple class name. The later `as? ChatActivity` casts
        // turn each call into a no-op if the instance is not actually that type.
        if (ctx != null && ctx.javaClass.simpleName == "ChatActivity") {
            try {
                // The open chat is identified by its intent extras. conversation_type is read,
                // defaulting to 0, but only logged.
                val currentId = ctx.intent.getStringExtra("conversation_id")
                val currentType = ctx.intent.getIntExtra("conversation_type", 0)
                    
                FileLogger.d("OpenIMInitializer", "当前会话ID: $currentId, 会话类型: $currentType")
                
                // 根据消息类型判断是否是当前会话
                when (msg.sessionType) {
                    1 -> {
                        val loginUserId = OpenIMInitializer.getLoginUserID()
                        // Both branches pass the sender first and the receiver second. With login
                        // "me" and peer "p", a sent message builds (me, p) and a received one
                        // builds (p, me). currentId must then equal this exactly.
                        val correctConversationId = if (msg.sendID == loginUserId) {
                            // 我发给对方的消息
                            OpenIMInitializer.buildConversationID(loginUserId, msg.recvID)
                        } else {
                            // 对方发给我的消息
                            OpenIMInitializer.buildConversationID(msg.sendID, loginUserId)
                        }
                        if (currentId != null && currentId == correctConversationId) {
                            isCurrentConversation = true
                            FileLogger.d(
                                "OpenIMInitializer",
                                "单聊消息匹配当前会话: conversationId=$currentId, correctConversationId=$correctConversationId"
                            )
                            try {
                                (ctx as? ChatActivity)?.addOrUpdateIncomingMessage(msg)
                                FileLogger.d("OpenIMInitializer", "新消息已插入或更新到当前会话")
                            } catch (ex: Exception) {
                                FileLogger.e(
                                    "OpenIMInitializer",
                                    "插入/更新当前会话消息异常: ${ex.message}"
                                )
                            }
                        } else {
                            FileLogger.d(
                                "OpenIMInitializer",
                                "单聊消息不匹配当前会话: conversationId=$currentId, correctConversationId=$correctConversationId"
                            )
                        }
                    }
                    2, 3 -> {
                        // Group messages match by substring rather than equality. Any currentId
                        // that contains the groupID text counts as the current conversation.
                        if (currentId != null && msg.groupID != null && currentId.contains(msg.groupID!!)) {
                            isCurrentConversation = true
                            FileLogger.d(
                                "OpenIMInitializer",
                                "群聊消息匹配当前会话: conversationId=$currentId, msgGroupID=${msg.groupID}"
                            )
                            try {
                                (ctx as? ChatActivity)?.addOrUpdateIncomingMessage(msg)
                                FileLogger.d("OpenIMInitializer", "新群聊消息已插入或更新到当前会话")
                            } catch (ex: Exception) {
                                FileLogger.e(
                                    "OpenIMInitializer",
                                    "插入/更新新群聊消息到会话列表异常: ${ex.message}"
                                )
                            }
                            // 群公告更新消息需要刷新公告横幅
                            try {
                                // The banner refresh requires content type 1519 and a detail
                                // string containing both the quoted words "group" and
                                // "notification". This is a text search, not a JSON parse, and any
                                // failure here is logged without affecting the insertion above.
                                val detail = msg.notificationElem?.detail
                                if (msg.contentType == 1519 && detail != null &&
                                    detail.contains("\"group\"") && detail.contains("\"notification\"")
                                ) {
                                    FileLogger.d("OpenIMInitializer", "检测到群公告更新消息，刷新公告横幅: groupID=${msg.groupID}")
                                    (ctx as? ChatActivity)?.refreshGroupAnnouncementBanner()
                                }
                            } catch (ex: Exception) {
                                FileLogger.e("OpenIMInitializer", "处理群公告更新消息异常: ${ex.message}")
                            }
                        } else {
                            FileLogger.d(
                                "OpenIMInitializer",
                                "群聊消息不匹配当前会话: conversationId=$currentId, msgGroupID=${msg.groupID}"
                            )
                        }
                    }
                    // In the notification session, a message counts as current only when it has
                    // content type 1519 and a group id that can be resolved and is contained in
                    // currentId. Everything else in this session type is neither inserted nor
                    // marked current.
                    4 -> {
                        // 处理通知会话消息
                        try {
                            // 首先检查是否是群公告更新消息（类型 1519）
                            val isGroupNotificationUpdate = msg.contentType == 1519
                            
                            // 获取群组ID（用于验证）
                            val groupID = if (!msg.groupID.isNullOrEmpty()) {
                                msg.groupID
                            } else {
                                // The fallback parses the detail JSON, takes its "group" object,
                                // and reads "groupID", then "groupId". optString yields "" when a
                                // key is missing, so an object with neither key produces "" and
                                // fails the check below. Invalid JSON yields null.
                                msg.notificationElem?.detail?.takeIf { !it.isNullOrEmpty() }?.let {
                                    try {
                                        JSONObject(it).optJSONObject("group")?.let { group ->
                                            group.optString("groupID").takeIf { id -> id.isNotEmpty() }
                                                ?: group.optString("groupId")
                                        }
                                    } catch (_: Exception) { null }
                                }
                            }
                            
                            // 验证：检查当前会话是否是目标群聊
                            val shouldProcess = if (isGroupNotificationUpdate && !groupID.isNullOrEmpty()) {
                                // 检查当前会话ID是否包含群组ID（简单验证）
                                currentId?.contains(groupID) == true
                            } else {
                                // With a non-1519 content type, or no resolvable group id,
                                // shouldProcess is false, so the branch below logs and skips.
                                false
                            }
                            
                            if (isGroupNotificationUpdate && shouldProcess) {
                                isCurrentConversation = true
                                FileLogger.d("OpenIMInitializer", "通知会话的群公告更新匹配当前群聊，插入消息并刷新横幅 groupID=$groupID")
                                
                                try {
                                    (ctx as? ChatActivity)?.addOrUpdateIncomingMessage(msg)
                                    FileLogger.d("OpenIMInitializer", "通知会话消息已插入或更新到当前会话")
                                } catch (ex: Exception) {
                                    FileLogger.e(
                                        "OpenIMInitializer",
                                        "插入/更新通知会话消息到会话列表异常: ${ex.message}"
                                    )
                                }
                                
                                // 然后刷新群公告横幅
                                try {
                                    (ctx as? ChatActivity)?.refreshGroupAnnouncementBanner()
                                } catch (ex: Exception) {
                                    FileLogger.e("OpenIMInitializer", "刷新群公告横幅异常: ${ex.message}")
                                }
                            } else {
                                FileLogger.d("OpenIMInitializer", "通知会话消息不属于当前群聊或非公告更新，忽略插入")
                            }
                        } catch (ex: Exception) {
                            FileLogger.e(
                                "OpenIMInitializer",
                                "处理通知会话消息异常: ${ex.message}"
                            )
                        }
                    }
                }
                
                // 如果是系统消息，刷新当前会话
                if (OpenIMInitializer.isSystemMessage(msg)) {
                    // System messages refresh the open conversation with the arguments false and
                    // 103L, posted to the UI thread. This happens whether or not the message
                    // matched the current conversation.
                    try {
                        FileLogger.d("OpenIMInitializer", "收到系统消息，刷新当前会话")
                        (ctx as? ChatActivity)?.runOnUiThread {
                            (ctx as? ChatActivity)?.refreshCurrentConversation(false, 103L)
                        }
                    } catch (ex: Exception) {
                        FileLogger.e("OpenIMInitializer", "系统消息刷新会话异常: ${ex.message}")
                    }
                }
                
                // 如果是其他会话的消息，累加计数
                if (!isCurrentConversation) {
                    // Reached whenever no branch matched. That covers mismatched ids, session
                    // types outside 1–4, and exceptions before the flag was set. The counter is
                    // incremented only on a ChatActivity.
                    try {
                        (ctx as? ChatActivity)?.incrementOtherConversationMessageCount()
                        FileLogger.d("OpenIMInitializer", "收到其他会话新消息，累加计数")
                    } catch (ex: Exception) {
                        FileLogger.e("OpenIMInitializer", "累加其他会话新消息计数异常: ${ex.message}")
                    }
                }
            } catch (ex: Exception) {
                FileLogger.e("OpenIMInitializer", "判断消息所属会话异常: ${ex.message}")
            }
        }
        // Runs for every message passed in, including when ctx is null. In that case
        // isCurrentConversation stays false.
        OpenIMInitializer.playNotificationSound(
            OpenIMInitializer.application,
            isCurrentConversation,
            msg,
            muted
        )
    }

    /**
     * Read receipts for one-to-one chats are only logged; no screen is updated.
     */
    override fun onRecvC2CReadReceipt(list: List<C2CReadReceiptInfo>) {
        FileLogger.d("OpenIMInitializer", "收到单聊已读回执: size=${list.size}")
    }

    /**
     * Activity checks are tried in this order, and only the first one that matches handles the
     * revocation. The crop screen is matched by its fully qualified class name string rather than
     * a type check.
     */
    override fun onRecvMessageRevokedV2(info: RevokedInfo) {
        FileLogger.d("OpenIMInitializer", "消息撤回V2: $info")
        
        try {
            // 获取当前Activity
            val currentActivity = OpenIMInitializer.getCurrentActivity()
            
            // 检查当前是否在聊天界面
            val isInChatActivity = currentActivity is ChatActivity
            val isInReader = currentActivity is TextReaderActivity
            val isInViewer = currentActivity is MediaViewerActivity
            val isInUCrop = currentActivity?.javaClass?.name == "com.yalantis.ucrop.UCropActivity"
            val isInForwardPicker = currentActivity is ForwardMessageActivity
            
            // 如果在聊天界面，直接处理撤回消息
            if (isInChatActivity) {
                FileLogger.d("OpenIMInitializer", "当前在聊天界面，直接处理撤回消息 - clientMsgID: ${info.clientMsgID}")
                
                // 通知相关页面撤回处理
                try {
                    // currentActivity is smart-cast to ChatActivity by the `is` check above, so
                    // the whole RevokedInfo is handed over.
                    currentActivity.handleRevokedMessage(info)
                } catch (ex: Exception) {
                    FileLogger.e("OpenIMInitializer", "处理撤回消息异常: ${ex.message}")
                }
            } else if (isInReader) {
                try {
                    // A missing extra becomes "", which never matches, so the reader closes only
                    // when the exact message being read was revoked.
                    val readingId = currentActivity.intent?.getStringExtra("extra_message_id") ?: ""
                    if (readingId.isNotEmpty() && readingId == info.clientMsgID) {
                        FileLogger.d("OpenIMInitializer", "当前在阅读器且正在查看的消息已撤回，立即关闭阅读器并返回聊天页")
                        try {
                            // The result and completion flags are set before finishing. Exceptions
                            // from these calls are ignored so that the finish below still happens.
                            ConversationEvents.setPreviewResult("reader_revoked", null)
                            ConversationEvents.setPreviewSendCompleted(true)
                        } catch (_: Exception) { /* ignore */ }
                        // finish is posted with runOnUiThread, so it runs on the UI thread
                        // whichever thread delivered this callback.
                        currentActivity?.runOnUiThread {
                            currentActivity.finish()
                        }
                    } else {
                        FileLogger.d("OpenIMInitializer", "当前在阅读器，但查看的消息(${readingId})不是撤回的消息(${info.clientMsgID})")
                    }
                } catch (ex: Exception) {
                    FileLogger.e("OpenIMInitializer", "阅读器撤回处理异常: ${ex.message}")
                }
            } else if (isInViewer) {
                try {
                    val viewerActivity = currentActivity
                    // The viewer is closed if any of three checks links it to the revoked id: a
                    // shown item has that id, the parent merge id extra equals it, or a shown item
                    // is one of the revoked merged message's contents. For example, revoked "m1"
                    // containing "a" and "b" closes a viewer showing "b".
                    val mediaItems = viewerActivity.mediaItems
                    // Check 1: Direct Item
                    var isCurrentRelated = try {
                        mediaItems.any { it.id == info.clientMsgID }
                    } catch (_: Exception) { false }
                    
                    // Check 2: Parent Check
                    if (!isCurrentRelated) {
                        try {
                            val mediaIntent = viewerActivity.intent
                            val parentMergeId = mediaIntent?.getStringExtra("extra_parent_merge_id")
                            if (!parentMergeId.isNullOrEmpty() && parentMergeId == info.clientMsgID) {
                                isCurrentRelated = true
                            } else {
                                // Check 3: Content Match
                                val revokedContentIds = MergerMessageSource.get(info.clientMsgID)?.mapNotNull { it.clientMsgID }?.toSet()
                                if (!revokedContentIds.isNullOrEmpty()) {
                                    isCurrentRelated = mediaItems.any { it.id in revokedContentIds }
                                }
                            }
                        } catch (_: Exception) {}
                    }

                    if (isCurrentRelated) {
                        FileLogger.d("OpenIMInitializer", "当前在媒体查看器且当前媒体集合包含被撤回的消息，关闭查看器并返回聊天页")
                        try {
                            // Besides the preview result, both viewer-exit and reader-exit flags
                            // are raised, so nested screens opened from a revoked merged message
                            // can close as well.
                            ConversationEvents.setPreviewResult("viewer_revoked", null)
                            ConversationEvents.setPreviewSendCompleted(true)
                            // 标记应关闭
                            ConversationEvents.setViewerShouldExit(true)
                            // 查看的合并消息已被撤回时，嵌套的阅读页面也应关闭
                            ConversationEvents.setReaderShouldExit(true)
                        } catch (_: Exception) { /* ignore */ }
                        currentActivity?.runOnUiThread {
                            currentActivity.finish()
                        }
                    } else {
                        FileLogger.d("OpenIMInitializer", "当前在媒体查看器，但当前媒体集合不包含撤回的消息(${info.clientMsgID})")
                    }
                } catch (ex: Exception) {
                    FileLogger.e("OpenIMInitializer", "媒体查看器撤回处理异常: ${ex.message}")
                }
            } else if (isInUCrop) {
                // 当前在裁剪页面，收到撤回事件，关闭裁剪页面并返回聊天页
                try {
                    FileLogger.d("OpenIMInitializer", "当前在UCrop裁剪页面，收到撤回事件，关闭裁剪并返回聊天页")
                    
                    // 发送撤回事件，通知相关页面关闭
                    try {
                        // Unlike the reader and viewer, the crop screen does not check which
                        // message was revoked. Any revocation sets the same "viewer_revoked"
                        // result and exit flags and finishes it.
                        ConversationEvents.setPreviewResult("viewer_revoked", null)
                        ConversationEvents.setPreviewSendCompleted(true)
                        // 标记应关闭
                        ConversationEvents.setViewerShouldExit(true)
                        ConversationEvents.setReaderShouldExit(true)
                    } catch (_: Exception) { /* ignore */ }
                    
                    // 关闭裁剪页面，返回到聊天页面
                    currentActivity?.runOnUiThread {
                        currentActivity.finish()
                    }
                } catch (ex: Exception) {
                    FileLogger.e("OpenIMInitializer", "裁剪页面撤回处理异常: ${ex.message}")
                }
            } else if (isInForwardPicker) {
                try {
                    // The forward picker's handler receives only the revoked clientMsgID string,
                    // not the full RevokedInfo.
                    currentActivity.handleRevokedMessage(info.clientMsgID)
                } catch (ex: Exception) {
                    FileLogger.e("OpenIMInitializer", "转发选择页撤回处理异常: ${ex.message}")
                }
            } else {
                // On any other screen the revocation is only logged; nothing is stored for later
                // screens here.
                FileLogger.d("OpenIMInitializer", "当前不在聊天界面，撤回消息不需要处理")
            }
        } catch (ex: Exception) {
            FileLogger.e("OpenIMInitializer", "处理撤回消息异常: ${ex.message}")
        }
    }

    /**
     * The three extension callbacks only log the message id and list size.
     */
    override fun onRecvMessageExtensionsChanged(msgID: String, list: List<KeyValue>) {
        FileLogger.d("OpenIMInitializer", "消息扩展更新: $msgID size=${list.size}")
    }

    override fun onRecvMessageExtensionsDeleted(msgID: String, list: List<String>) {
        FileLogger.d("OpenIMInitializer", "消息扩展删除: $msgID size=${list.size}")
    }

    override fun onRecvMessageExtensionsAdded(msgID: String, list: List<KeyValue>) {
        FileLogger.d("OpenIMInitializer", "消息扩展新增: $msgID size=${list.size}")
    }

    /**
     * Deletions are only logged; open screens are not told about them.
     */
    override fun onMsgDeleted(message: Message) {
        FileLogger.d("OpenIMInitializer", "消息被删除: ${message.clientMsgID}")
    }

    /**
     * Offline messages are only logged. They are not passed to processNewMessage, so they are
     * neither inserted into the open chat nor sounded.
     */
    override fun onRecvOfflineNewMessage(msg: List<Message>) {
        FileLogger.d("OpenIMInitializer", "收到离线新消息: size=${msg.size}")
    }

    /**
     * Group read receipts are only logged by conversation id.
     */
    override fun onRecvGroupMessageReadReceipt(groupMessageReceipt: GroupMessageReceipt) {
        FileLogger.d("OpenIMInitializer", "收到群聊已读回执: convId=${groupMessageReceipt.conversationID}")
    }

    /**
     * Online-only payloads arrive as a raw string and are logged unparsed.
     */
    override fun onRecvOnlineOnlyMessage(s: String) {
        FileLogger.d("OpenIMInitializer", "收到仅在线消息: $s")
    }
}
