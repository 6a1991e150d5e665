/*
 * A process-wide hub that carries conversation and connection events between parts of the app.
 * Conversation lists pass through enrichFaceUrls and then go to every registered Listener. The
 * latest connection status is cached and replayed to each new ConnectionListener. Screens exchange
 * one-shot flags and a preview result through set/consume pairs, where each consume reads the
 * value and then clears it. Avatar checks travel over a shared flow. Every callback is wrapped in
 * try/catch, so a listener that throws does not stop the others.
 */
package com.example.dkchat.im

import com.example.dkchat.utils.FriendUtils
import io.openim.android.sdk.models.ConversationInfo
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

object ConversationEvents {
    /**
     * CopyOnWriteArraySet lets emit loops iterate over a snapshot while listeners are added or
     * removed, and adding the same listener twice keeps only one entry.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    interface Listener {
        fun onNewConversations(list: List<ConversationInfo>)
        fun onConversationsChanged(list: List<ConversationInfo>, changeType: ChangeType = ChangeType.CONVERSATION_CHANGED)
        fun onSyncStart()
        fun onSyncFinish()
        fun onTotalUnreadChanged(count: Int)
    }

    enum class ChangeType {
        CONVERSATION_CHANGED, // 普通会话变化
        FORCE_UPDATE // 强制更新
    }
    
    /**
     * 连接状态枚举
     */
    enum class ConnectionStatus {
        CONNECTING,  // 连接中
        CONNECTED    // 已连接
    }
    
    /**
     * 连接状态监听器接口
     */
    interface ConnectionListener {
        fun onConnectionStatusChanged(status: ConnectionStatus)
    }

    private val connectionListeners = CopyOnWriteArraySet<ConnectionListener>()
    
    // 当前会话列表总数
    var conversationCount: Int = 0
    
    // 最后选中的会话ID
    @Volatile var lastSelectedConversationID: String? = null
    
    // 预览界面发送完成标志
    @Volatile private var previewSendCompleted = false

    // 预览界面选择结果与关闭标志
    @Volatile private var previewResultType: String? = null
    @Volatile private var previewResultPath: String? = null
    @Volatile private var viewerShouldExit: Boolean = false
    @Volatile private var readerShouldExit: Boolean = false

    fun setPreviewSendCompleted(done: Boolean) { previewSendCompleted = done }
    /**
     * The first call after setPreviewSendCompleted(true) returns true and clears the flag. Later
     * calls return false until the flag is set again.
     */
    fun consumePreviewSendCompleted(): Boolean {
        if (previewSendCompleted) {
            previewSendCompleted = false
            return true
        }
        return false
    }

    fun setPreviewResult(type: String?, path: String?) {
        previewResultType = type
        previewResultPath = path
    }
    /**
     * Returns both stored values and then resets them, so a second call yields (null, null).
     */
    fun consumePreviewResult(): Pair<String?, String?> {
        val t = previewResultType
        val p = previewResultPath
        previewResultType = null
        previewResultPath = null
        return t to p
    }

    fun setViewerShouldExit(done: Boolean) { viewerShouldExit = done }
    fun consumeViewerShouldExit(): Boolean {
        if (viewerShouldExit) { viewerShouldExit = false; return true }
        return false
    }

    fun setReaderShouldExit(done: Boolean) { readerShouldExit = done }
    fun consumeReaderShouldExit(): Boolean {
        if (readerShouldExit) { readerShouldExit = false; return true }
        return false
    }

    fun addListener(listener: Listener) { listeners.add(listener) }
    fun removeListener(listener: Listener) { listeners.remove(listener) }
    
    // 连接状态监听器管理
    fun addConnectionListener(listener: ConnectionListener) { 
        connectionListeners.add(listener)
        // 添加监听器时，立即通知当前状态
        lastConnectionStatus?.let {
            try {
                listener.onConnectionStatusChanged(it)
            } catch (_: Exception) { 
            }
        }
    }
    fun removeConnectionListener(listener: ConnectionListener) { connectionListeners.remove(listener) }

    /**
     * FaceURL为空或为GIF时，尝试替换为好友头像或缓存的群头像。
     */
    fun enrichFaceUrls(list: List<ConversationInfo>): List<ConversationInfo> {
        // Mutates faceURL on the caller's own ConversationInfo objects and collects them into a
        // new list in the same order.
        val out = ArrayList<ConversationInfo>()
        for (c in list) {
            val rawFace = c.faceURL?.trim()
            // A value such as " a.GIF " trims to "a.GIF" and lowercases to a .gif ending, so it is
            // treated like a missing URL and a replacement is looked up.
            if (rawFace.isNullOrEmpty() || rawFace.lowercase().endsWith(".gif")) {
                try {
                    // 1 = 单聊, 3 = 群聊
                    when (FriendUtils.getConversationType(c)) {
                        1 -> {
                            // A null userID becomes an empty-string lookup rather than being
                            // skipped.
                            val uid = c.userID ?: ""
                            val f = FriendUtils.findFriendByUserID(uid)
                            val userF = f?.friendUser?.faceURL?.trim()
                            // A friend avatar that is itself a GIF is not used, so the original
                            // faceURL stays.
                            if (!userF.isNullOrEmpty() && !userF.lowercase().endsWith(".gif")) {
                                c.faceURL = userF
                            }
                        }
                        3 -> {
                            val gid = c.groupID ?: ""
                            // The cached group face is used without the GIF check applied to
                            // friends.
                            val g = OpenIMInitializer.getCachedGroupFaceURL(gid)?.trim()
                            if (!g.isNullOrEmpty()) {
                                c.faceURL = g
                            }
                        }
                        else -> { }
                    }
                } catch (_: Exception) { }
            }
            out.add(c)
        }
        return out
    }

    fun emitChanged(list: List<ConversationInfo>, changeType: ChangeType = ChangeType.CONVERSATION_CHANGED) {
        // Enrichment runs once per emit, and every listener receives that same list instance.
        val enriched = enrichFaceUrls(list)
        listeners.forEach { try { it.onConversationsChanged(enriched, changeType) } catch (_: Exception) { } }
    }
    fun emitNew(list: List<ConversationInfo>) {
        val enriched = enrichFaceUrls(list)
        listeners.forEach { try { it.onNewConversations(enriched) } catch (_: Exception) { } }
    }
    fun emitSyncStart() { listeners.forEach { try { it.onSyncStart() } catch (_: Exception) { } } }
    fun emitSyncFinish() { listeners.forEach { try { it.onSyncFinish() } catch (_: Exception) { } } }
    fun emitTotalUnread(count: Int) { listeners.forEach { try { it.onTotalUnreadChanged(count) } catch (_: Exception) { } } }
    
    // 缓存当前连接状态
    @Volatile private var lastConnectionStatus: ConnectionStatus? = null
    
    // 发射连接状态更新
    fun emitConnectionStatus(status: ConnectionStatus) { 
        // Caching before the loop means a listener added while notifications are running still
        // gets this status through the replay in addConnectionListener.
        lastConnectionStatus = status
        connectionListeners.forEach { 
            try { 
                it.onConnectionStatusChanged(status) 
            } catch (_: Exception) { 
            } 
        } 
    }
    
    // 获取最后的连接状态
    fun getLastConnectionStatus(): ConnectionStatus? = lastConnectionStatus

    // 重新登录事件流
    private val reLoginEvent = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    // 头像检查事件流
    private val avatarCheckEvent = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)

    fun emitAvatarCheck() {
        // With no collectors the value is discarded. With collectors and a full one-slot buffer,
        // tryEmit returns false and that signal is lost.
        avatarCheckEvent.tryEmit(true) // 通知头像检查事件
    }

    /**
     * 持续收集头像检查事件，收到事件后不做处理，不会正常返回。
     */
    suspend fun waitForAvatarCheck() {
        avatarCheckEvent.collect { _ ->
        }
    }

    /**
     * 在协程中观察头像检查事件，每次收到事件都调用 onCheck。
     */
    fun observeAvatarCheckEvent(scope: CoroutineScope, onCheck: () -> Unit) {
        // The collector runs until the scope is cancelled, and it calls onCheck once for each
        // event received after it starts.
        scope.launch {
            avatarCheckEvent.collect { _ ->
                onCheck.invoke()
            }
        }
    }
}
