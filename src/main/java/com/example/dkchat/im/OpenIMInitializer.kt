/*
 * Wraps the OpenIM client singleton in one object that the rest of the app calls for IM work. init
 * attaches the SDK listeners once and registers ActivityTracker once per Application object. login
 * and logout keep a set of volatile flags in step with the session. Most other methods pass
 * straight to an SDK manager, and some wrap the callback to update a local ConcurrentHashMap cache
 * (group faces, member counts, join state, blacklist) before the caller hears the result. Call
 * init before anything that reads application, such as composeGroupAvatarFromMembers. Background
 * work (version check, queued video sends) runs on one IO scope with a SupervisorJob.
 */
package com.example.dkchat.im

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.AudioManager
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import com.example.dkchat.network.CheckVersionData
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.NotificationSoundManager
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConnListener
import io.openim.android.sdk.listener.OnConversationListener
import io.openim.android.sdk.listener.OnFriendshipListener
import io.openim.android.sdk.listener.OnGroupListener
import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.listener.OnUserListener
import io.openim.android.sdk.models.AdvancedMessage
import io.openim.android.sdk.models.CardElem
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.ConversationReq
import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.FriendshipInfo
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.SearchResult
import io.openim.android.sdk.models.UserInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

/**
 * Log tag shared by every FileLogger call in this object.
 */
private const val TAG = "OpenIMInitializer"

/**
 * OpenIM 的唯一入口：初始化、登录登出、会话、消息、群组、好友与黑名单，以及连接状态、提示音和版本检测。
 */
object OpenIMInitializer {
    /**
     * Reassigned on every init call, even when the SDK is already initialised. Reading it before
     * the first init throws UninitializedPropertyAccessException.
     */
    lateinit var application: Application

    /**
     * Cleared by logout and resetInitState. Nothing in this object sets it to true.
     */
    @Volatile var isConnected = false
    /**
     * Set just before the SDK login or logout-then-login starts. In this object only
     * resetInitState clears it.
     */
    @Volatile var isLoggingIn = false
    /**
     * Set true here only when login finds the same user already logged in. Cleared by logout and
     * resetInitState. maybeShowConnectionStatusToast reads it to decide whether a toast may show.
     */
    @Volatile var loginCallbackSuccess = false
    /**
     * Held weakly so a tracked activity can still be garbage-collected. Written only by
     * ActivityTracker.
     */
    @Volatile var currentActivityRef: WeakReference<Activity>? = null

    /**
     * The explicit JvmName keeps this getter from clashing on the JVM with the
     * getCurrentActivity() function below, which has the same signature.
     */
    @get:JvmName("currentActivityValue")
    val currentActivity: Activity?
        get() = currentActivityRef?.get()

    /**
     * Java-style accessor that returns the same value as the currentActivity property.
     */
    fun getCurrentActivity(): Activity? = currentActivity

    /** "" when nobody is logged in. */
    @get:JvmName("loginUserIDValue")
    val loginUserID: String
        get() = OpenIMClient.getInstance().getLoginUserID()

    /**
     * Asks the SDK on every call; nothing is cached here.
     */
    fun getLoginUserID(): String = loginUserID

    /**
     * Filled by the success paths of setGroupInfo and getGroupsInfo. Unlike the member-count, join
     * and blacklist caches, logout leaves it as it is.
     */
    val groupFaceCache: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Holds a group's size only when a whole unfiltered member list was fetched (see
     * getGroupMemberList).
     */
    private val groupMemberCountCache = ConcurrentHashMap<String, Int>()
    /**
     * The first successful answer for a group is reused until clearIsJoinGroupCache or logout
     * removes it.
     */
    private val isJoinGroupCache = ConcurrentHashMap<String, Boolean>()
    /**
     * Per-conversation times keyed by conversation ID, written by setLastReadTime.
     */
    private val lastReadTimes = ConcurrentHashMap<String, Long>()
    /**
     * A concurrent set, so SDK callback threads and UI threads can add, remove and read it
     * together.
     */
    private val blacklistCache: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * With a SupervisorJob, a failing child such as the version check does not cancel the video
     * queue loop. Nothing here cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Created lazily, on the first in-conversation tone. The volume 60 is on ToneGenerator's 0–100
     * scale.
     */
    private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60) }
    /**
     * Guards the SDK init and listener registration, so repeated init calls skip them until
     * resetInitState clears it.
     */
    @Volatile private var initialized = false
    /**
     * Compared by identity, so a second init with the same Application does not register
     * ActivityTracker twice.
     */
    private var trackedApplication: Application? = null
    /**
     * Makes installUserStatusListenerIfNeeded register its listener only once per init cycle.
     */
    @Volatile private var userStatusListenerInstalled = false

    fun init(app: Application) {
        application = app
        // ActivityTracker registration is handled before the initialized check. A new Application
        // object is therefore tracked even if the SDK was already set up.
        if (trackedApplication !== app) {
            trackedApplication = app
            app.registerActivityLifecycleCallbacks(ActivityTracker)
        }
        // The flag is set straight after this check and before the SDK calls, so a later call
        // returns here even if a registration below throws.
        if (initialized) return
        initialized = true
        val client = OpenIMClient.getInstance()
        // The SDK is initialised with the connection listener first. The message, friendship,
        // group and conversation listeners are attached after it.
        client.initSDK(app, ConnectionListener(app))
        client.messageManager.setAdvancedMsgListener(OpenIMAdvanceMsgListener())
        client.friendshipManager.setOnFriendshipListener(OpenIMFriendshipListener())
        client.groupManager.setOnGroupListener(GroupChangeListener())
        client.conversationManager.setOnConversationListener(ConversationListener)
        FileLogger.i(TAG, "OpenIM 初始化完成")
    }

    /** After a logout the next init registers everything again. */
    fun resetInitState() {
        // trackedApplication is left alone, so ActivityTracker stays registered and is not added
        // again on the next init.
        initialized = false
        userStatusListenerInstalled = false
        isLoggingIn = false
        loginCallbackSuccess = false
        isConnected = false
    }

    /**
     * True only when the SDK's login status code equals 3; any other code gives false.
     */
    fun isLoggedIn(): Boolean = OpenIMClient.getInstance().getLoginStatus() == 3

    /** Logs in; another account still logged in is logged out first (LoginCallback), the same one reports success at once. */
    fun login(userID: String, imToken: String, onResult: ((Boolean, Int, String?) -> Unit)? = null) {
        // On success the wrapper starts an asynchronous blacklist refresh, then reports to
        // onResult without waiting for it.
        val doLogin = DoLogin(userID, imToken) { ok, code, error ->
            if (ok) refreshBlacklistCache()
            onResult?.invoke(ok, code, error)
        }
        // Read before any logout. An empty string means no user, so the SDK login can start
        // directly.
        val current = loginUserID
        // Same user already logged in: no SDK call is made, the blacklist is not refreshed and
        // isLoggingIn is left unchanged.
        if (current == userID && isLoggedIn()) {
            loginCallbackSuccess = true
            onResult?.invoke(true, 0, null)
            return
        }
        isLoggingIn = true
        // Any other known user is logged out first, and LoginCallback is given doLogin. Example:
        // logged in as "a", login("b") gives logout, then login as "b". login("a") also takes this
        // path when "a" is still the SDK's user but isLoggedIn() is false.
        if (current.isEmpty()) doLogin() else OpenIMClient.getInstance().logout(LoginCallback(doLogin))
    }

    fun logout(callback: ((Boolean, Int, String?) -> Unit)?) {
        // Local state is cleared before the SDK logout is called, so it stays cleared even if that
        // call fails. The initialized flag is not reset here; resetInitState does that.
        loginCallbackSuccess = false
        isConnected = false
        blacklistCache.clear()
        groupMemberCountCache.clear()
        isJoinGroupCache.clear()
        OpenIMClient.getInstance().logout(LogoutCallback(callback))
    }

    fun installUserStatusListenerIfNeeded() {
        if (userStatusListenerInstalled) return
        // The flag is set before the listener is registered. The listener only logs the user's
        // updated ID and nickname.
        userStatusListenerInstalled = true
        OpenIMClient.getInstance().userInfoManager.setOnUserListener(object : OnUserListener {
            override fun onSelfInfoUpdated(info: UserInfo) {
                FileLogger.i(TAG, "用户资料更新: userID=${info.userID}, nickname=${info.nickname}")
            }
        })
    }

    /** Only reconnections are toasted, over a screen in front; the first connection of a login is not. */
    fun maybeShowConnectionStatusToast(text: String) {
        // The weak reference is read once into a local, so the same activity is checked and used.
        val activity = currentActivity
        if (!loginCallbackSuccess || activity == null || activity.isFinishing) return
        ToastUtils.showToast(activity, text)
    }

    // ---- version check ----

    fun checkVersionAsync(app: Application) {
        // The package-level function of the same name is called by its full name. Inside this
        // object, the short name would resolve to this member and call itself.
        scope.launch { com.example.dkchat.im.checkVersionAsync(app) }
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"); missing parts count as 0. */
    fun compareVersions(a: String, b: String): Int {
        // Strips "v", splits on dots, keeps only the digits of each part, and uses 0 where no
        // number is left or it overflows Int. Examples: "v1.10.2" gives [1,10,2]; "1.2-beta" gives
        // [1,2].
        val x = a.trim().removePrefix("v").split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val y = b.trim().removePrefix("v").split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        // Missing trailing parts count as 0. So "1.0" equals "1", and "1.10" against "1.9" returns
        // a positive number at the second part.
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /** A forced update can't be dismissed. */
    fun showUpdateDialog(activity: Activity, data: CheckVersionData) {
        // A forced update is made non-cancelable and gets no negative button below, so "立即更新" is
        // the only button it offers.
        val builder = AlertDialog.Builder(activity)
            .setTitle("发现新版本 ${data.latestVersion}")
            .setMessage(data.updateLog.ifBlank { "有新版本可以更新" })
            .setCancelable(!data.forceUpdate)
            .setPositiveButton("立即更新") { _, _ ->
                try {
                    // Opens the download URL with ACTION_VIEW. If no app can handle it, the
                    // exception is caught and a toast is shown.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data.downloadUrl)))
                } catch (e: Exception) {
                    ToastUtils.showToast(activity, "无法打开下载地址")
                }
            }
        if (!data.forceUpdate) builder.setNegativeButton("稍后再说", null)
        builder.show()
    }

    // ---- sound and message helpers ----

    /**
     * [isCurrentConversation] (or a message just sent) gives a short tone, anything else the notification sound;
     * nothing plays when muted, when sound is off in settings, or for a message of the logged-in user.
     */
    fun playNotificationSound(ctx: Context, isCurrentConversation: Boolean, msg: Message? = null, muted: Boolean = false) {
        // The mute flag and the sound setting are checked before the message's sender.
        if (muted || !NotificationSoundManager.isSoundEnabled(ctx)) return
        // With no message (for example a sound for the user's own send), this sender check is
        // skipped.
        if (msg != null && msg.sendID == loginUserID) return
        try {
            if (isCurrentConversation) {
                // A 120 ms acknowledgement tone from the shared generator.
                toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 120)
            } else {
                // getRingtone may return null, in which case nothing plays.
                RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
            }
        } catch (e: Throwable) {
            // Any Throwable from audio playback is only logged, so playing a sound never throws to
            // the caller.
            FileLogger.w(TAG, "播放提示音失败: ${e.message}")
        }
    }

    fun isNetworkErrorString(s: String?): Boolean {
        // Null or empty input is never treated as a network error.
        if (s.isNullOrEmpty()) return false
        // Case-insensitive substring match against English and Chinese keywords. Example:
        // "Connection reset by peer" matches "connection".
        val text = s.lowercase()
        return listOf("timeout", "timed out", "network", "connection", "unreachable", "unable to resolve host", "网络", "超时")
            .any { text.contains(it) }
    }

    /**
     * Both conditions are required: content type 110 and a custom element whose description is
     * "system_msg". A null customElem gives false.
     */
    fun isSystemMessage(msg: Message): Boolean = msg.contentType == 110 && msg.customElem?.description == "system_msg"

    fun isGifFile(path: String): Boolean = try {
        // Checks the first four bytes for the "GIF8" signature that opens GIF files. A file
        // shorter than four bytes gives false, with no extension check.
        File(path).inputStream().use { input -> ByteArray(4).let { input.read(it) == 4 && String(it) == "GIF8" } }
    } catch (_: Exception) {
        // Only when the file can't be opened or read is the extension used instead.
        path.lowercase().endsWith(".gif")
    }

    /** Single-chat conversation ID of two users, in either order. */
    fun buildConversationID(a: String, b: String): String = listOf(a, b).sorted().let { "si_${it[0]}_${it[1]}" }

    fun setLastReadTime(conversationID: String, time: Long) {
        // Overwrites any earlier time for the same conversation.
        lastReadTimes[conversationID] = time
    }

    // ---- conversations ----

    fun getConversation(callback: OnBase<in ConversationInfo>, conversationType: Int, sourceID: String) =
        OpenIMClient.getInstance().conversationManager.getOneConversation(callback, sourceID, conversationType)

    fun getAllConversationList(callback: OnBase<in List<ConversationInfo>>) =
        OpenIMClient.getInstance().conversationManager.getAllConversationList(callback)

    /**
     * Failures are only logged and success is ignored, so callers don't learn the result.
     */
    fun setConversationDraft(conversationID: String, draftText: String) =
        OpenIMClient.getInstance().conversationManager.setConversationDraft(object : OnBase<String> {
            override fun onError(code: Int, error: String?) = FileLogger.e(TAG, "保存草稿失败: id=$conversationID code=$code error=$error")
            override fun onSuccess(data: String?) {}
        }, conversationID, draftText)

    /**
     * The outcome is handled by MarkConversationReadCallback for this conversation ID.
     */
    fun markConversationRead(conversationID: String) =
        OpenIMClient.getInstance().messageManager.markConversationMessageAsRead(MarkConversationReadCallback(conversationID), conversationID)

    /**
     * Builds a fresh ConversationReq and applies the lambda to it, so only the fields the lambda
     * sets are filled in.
     */
    private fun setConversation(conversationID: String, callback: OnBase<in String>, req: ConversationReq.() -> Unit) =
        OpenIMClient.getInstance().conversationManager.setConversation(callback, conversationID, ConversationReq().apply(req))

    /**
     * Passes null where the other setters pass onResult, so no result reaches the caller.
     */
    fun setConversationGroupAtType(conversationID: String, groupAtType: Int, conversationType: Int, sourceID: String) =
        setConversation(conversationID, SetGroupAtTypeCallback(conversationID, null, conversationType, sourceID)) { this.groupAtType = groupAtType }

    fun setConversationPinned(conversationID: String, pinned: Boolean, conversationType: Int, sourceID: String, onResult: ((Boolean) -> Unit)?) =
        setConversation(conversationID, SetPinnedCallback(conversationID, onResult, conversationType, sourceID)) { this.pinned = pinned }

    /** opt 2 = 免打扰. */
    fun setConversationRecvOpt(conversationID: String, opt: Int, conversationType: Int, sourceID: String, onResult: ((Boolean) -> Unit)?) =
        setConversation(conversationID, SetRecvOptCallback(conversationID, onResult, conversationType, sourceID)) { recvMsgOpt = opt }

    /** Sets one key of the conversation's ex JSON (e.g. "chatBackground"), keeping the others. */
    fun updateConversationEx(conversationID: String, conversationType: Int, sourceID: String, key: String, value: String, onResult: (Boolean) -> Unit) =
        getConversation(object : OnBase<ConversationInfo> {
            // Failing to fetch the conversation reports false without any write.
            override fun onError(code: Int, error: String?) = onResult(false)
            override fun onSuccess(data: ConversationInfo?) {
                // A blank or unparsable ex starts from an empty object, so invalid existing
                // content is dropped. Example: ex {"a":"1"} with key "chatBackground" becomes
                // {"a":"1","chatBackground":value}.
                val ex = try { JSONObject(data?.ex.orEmpty().ifBlank { "{}" }) } catch (_: Exception) { JSONObject() }
                setConversation(conversationID, object : OnBase<String> {
                    override fun onError(code: Int, error: String?) = onResult(false)
                    override fun onSuccess(data: String?) = onResult(true)
                }) { this.ex = ex.put(key, value).toString() }
            }
        }, conversationType, sourceID)

    /** Replaces the conversation's ex JSON with [mapping] ("" when empty). */
    fun changeConversationExtension(conversationID: String, mapping: Map<String, String>, callback: OnBase<in String>) =
        setConversation(conversationID, callback) { ex = if (mapping.isEmpty()) "" else JSONObject(mapping).toString() }

    /**
     * Notifies the optional SDK-style callback first, then the boolean onResult, for both success
     * and failure.
     */
    private fun resultCallback(callback: OnBase<in String>?, onResult: (Boolean) -> Unit) = object : OnBase<String> {
        override fun onError(code: Int, error: String?) {
            callback?.onError(code, error)
            onResult(false)
        }

        override fun onSuccess(data: String?) {
            callback?.onSuccess(data)
            onResult(true)
        }
    }

    /**
     * Both delete helpers route their SDK callback through resultCallback, so callback and
     * onResult are each called.
     */
    fun clearConversationAndDeleteAllMsg(conversationID: String, callback: OnBase<in String>? = null, onResult: (Boolean) -> Unit = clearConversationAndDeleteAllMsgCallback) =
        OpenIMClient.getInstance().messageManager.clearConversationAndDeleteAllMsg(resultCallback(callback, onResult), conversationID)

    fun deleteConversationAndDeleteAllMsg(conversationID: String, callback: OnBase<in String>? = null, onResult: (Boolean) -> Unit = deleteConversationAndDeleteAllMsgCallback) =
        OpenIMClient.getInstance().conversationManager.deleteConversationAndDeleteAllMsg(resultCallback(callback, onResult), conversationID)

    /** Conversation events of the SDK go to ConversationEvents. */
    private object ConversationListener : OnConversationListener {
        // Each SDK conversation event is passed unchanged to the matching ConversationEvents
        // emitter.
        override fun onSyncServerStart() = ConversationEvents.emitSyncStart()
        override fun onSyncServerFinish() = ConversationEvents.emitSyncFinish()
        override fun onNewConversation(list: List<ConversationInfo>) = ConversationEvents.emitNew(list)
        override fun onConversationChanged(list: List<ConversationInfo>) = ConversationEvents.emitChanged(list)
        override fun onTotalUnreadMessageCountChanged(count: Int) = ConversationEvents.emitTotalUnread(count)
    }

    // ---- messages ----

    /** Through OpenIMSendCallback: error texts, send sound, own avatar; [onProgress] gets (clientMsgID, percent). */
    fun sendMessage(message: Message, recvUid: String?, recvGid: String?, callback: OnBase<Message>?, onProgress: ((String, Long) -> Unit)? = null) {
        // Every send goes through a fresh OpenIMSendCallback that also carries the receiver IDs
        // and the message.
        val sendCallback = OpenIMSendCallback(recvUid, recvGid, message, callback, onProgress)
        OpenIMClient.getInstance().messageManager.sendMessage(sendCallback, message, recvUid, recvGid)
    }

    /**
     * The SDK makes a forward copy first, which is then sent through sendMessage without a
     * progress listener.
     */
    fun forwardMessage(message: Message, recvUid: String?, recvGid: String?, callback: OnBase<Message>?) =
        sendMessage(OpenIMClient.getInstance().messageManager.createForwardMessage(message), recvUid, recvGid, callback)

    /**
     * Turns any exception from an SDK factory into a logged null, so every create*Message built on
     * it may return null.
     */
    private fun create(what: String, block: () -> Message): Message? = try {
        block()
    } catch (e: Exception) {
        FileLogger.e(TAG, "创建${what}消息失败: ${e.message}")
        null
    }

    fun createImageMessageFromFullPath(path: String): Message? =
        create("图片") { OpenIMClient.getInstance().messageManager.createImageMessageFromFullPath(path) }

    fun createVideoMessageFromFullPath(videoPath: String, videoType: String, duration: Long, snapshotPath: String): Message? =
        create("视频") { OpenIMClient.getInstance().messageManager.createVideoMessageFromFullPath(videoPath, videoType, duration, snapshotPath) }

    fun createMergerMessage(messageList: List<Message>, title: String, summaryList: List<String>): Message? =
        create("合并") { OpenIMClient.getInstance().messageManager.createMergerMessage(messageList, title, summaryList) }

    fun createCardMessage(userID: String, nickname: String?, faceURL: String?, ex: String?): Message? = create("名片") {
        // The card's userID, nickname, faceURL and ex are set on a new CardElem, and it is handed
        // to the SDK factory.
        OpenIMClient.getInstance().messageManager.createCardMessage(CardElem().apply {
            this.userID = userID; this.nickname = nickname; this.faceURL = faceURL; this.ex = ex
        })
    }

    /** A call record (description "call_msg"): data holds the call type, extension the event and seconds. */
    fun createCallCustomMessage(event: String, typeStr: String, time: Int): Message =
        OpenIMClient.getInstance().messageManager.createCustomMessage(
            JSONObject().put("content", typeStr).toString(),
            JSONObject().put("call_event", event).put("call_time", time).toString(),
            "call_msg"
        )

    /**
     * Passes straight to the SDK. Paging uses pageIndex and count.
     */
    fun searchLocalMessages(
        callback: OnBase<in SearchResult>, conversationID: String?, keywordList: List<String>?, keywordListMatchType: Int,
        senderUserIDList: List<String>?, messageTypeList: List<Int>?, searchTimePosition: Int, searchTimePeriod: Int,
        pageIndex: Int, count: Int
    ) = OpenIMClient.getInstance().messageManager.searchLocalMessages(
        callback, conversationID, keywordList, keywordListMatchType, senderUserIDList, messageTypeList,
        searchTimePosition, searchTimePeriod, pageIndex, count
    )

    /** One page of history before [startMsg] (the newest page for null), delivered as a one-item list. */
    fun getAdvancedHistoryMessageList(callback: OnBase<in List<AdvancedMessage>>, conversationID: String, startMsg: Message?, count: Int, viewType: Int) =
        OpenIMClient.getInstance().messageManager.getAdvancedHistoryMessageList(object : OnBase<AdvancedMessage> {
            // The SDK's single AdvancedMessage result is wrapped in a one-item list. Errors pass
            // through unchanged.
            override fun onError(code: Int, error: String?) = callback.onError(code, error)
            override fun onSuccess(data: AdvancedMessage) = callback.onSuccess(listOf(data))
        }, conversationID, startMsg, count)

    fun setMessageLocalEx(callback: OnBase<in String>, conversationID: String, clientMsgID: String, localEx: String) =
        OpenIMClient.getInstance().messageManager.setMessageLocalEx(callback, conversationID, clientMsgID, localEx)

    /** Videos are compressed and sent one after another, off the main thread. */
    object VideoBackgroundSender {
        // One queued send with the data compressAndSendVideo needs. Either recvID or groupID names
        // the receiver.
        private class Job(
            val clientMsgID: String, val videoPath: String, val videoType: String, val duration: Long,
            val snapshotPath: String, val recvID: String?, val groupID: String?
        )

        // Unlimited capacity, so trySend never fails for lack of room while the channel is open.
        private val queue = Channel<Job>(Channel.UNLIMITED)

        init {
            /**
             * The consumer starts when the object is first accessed. It is one coroutine handling
             * jobs one at a time, in enqueue order.
             */
            scope.launch {
                for (job in queue) {
                    // A failing job is logged and skipped, so the loop goes on to the next video.
                    try {
                        compressAndSendVideo(
                            job.videoPath, job.videoType, job.duration, job.snapshotPath, job.clientMsgID, job.recvID, job.groupID
                        )
                    } catch (e: Exception) {
                        FileLogger.e(TAG, "后台发送视频失败: ${e.message}")
                    }
                }
            }
        }

        fun enqueue(clientMsgID: String, videoPath: String, videoType: String, duration: Long, snapshotPath: String, recvID: String?, groupID: String?) {
            // Returns at once. The result of trySend is not checked.
            queue.trySend(Job(clientMsgID, videoPath, videoType, duration, snapshotPath, recvID, groupID))
        }
    }

    // ---- groups ----

    fun createGroup(memberUserIDs: List<String>, adminUserIDs: List<String>, groupInfo: GroupInfo, ownerUserID: String, callback: OnBase<GroupInfo>) =
        OpenIMClient.getInstance().groupManager.createGroup(GroupCreateCallback(callback), memberUserIDs, adminUserIDs, groupInfo, ownerUserID)

    fun setGroupInfo(groupInfo: GroupInfo, callback: OnBase<in String>) {
        OpenIMClient.getInstance().groupManager.setGroupInfo(object : OnBase<String> {
            override fun onError(code: Int, error: String?) = callback.onError(code, error)
            override fun onSuccess(data: String?) {
                // The face is cached only after the SDK succeeds, and only when both the group ID
                // and the face URL are non-empty.
                val gid = groupInfo.groupID ?: ""
                if (gid.isNotEmpty() && !groupInfo.faceURL.isNullOrEmpty()) groupFaceCache[gid] = groupInfo.faceURL
                callback.onSuccess(data)
            }
        }, groupInfo)
    }

    fun getGroupsInfo(callback: OnBase<in List<GroupInfo>>, groupIDs: List<String>) =
        OpenIMClient.getInstance().groupManager.getGroupsInfo(object : OnBase<List<GroupInfo>> {
            override fun onError(code: Int, error: String?) = callback.onError(code, error)
            override fun onSuccess(data: List<GroupInfo>) {
                // Every returned group with an ID and a face URL refreshes the face cache before
                // the caller gets the list.
                data.forEach { g -> if (!g.groupID.isNullOrEmpty() && !g.faceURL.isNullOrEmpty()) groupFaceCache[g.groupID] = g.faceURL }
                callback.onSuccess(data)
            }
        }, groupIDs)

    /** filter: 0 all, 1 owner, 2 admins, 3 members; count 0 = all. */
    fun getGroupMemberList(callback: OnBase<in List<GroupMembersInfo>>, groupID: String, filter: Int, offset: Int, count: Int) =
        OpenIMClient.getInstance().groupManager.getGroupMemberList(object : OnBase<List<GroupMembersInfo>> {
            override fun onError(code: Int, error: String?) = callback.onError(code, error)
            override fun onSuccess(data: List<GroupMembersInfo>) {
                // A size is cached only for an unfiltered list from offset 0 that is complete:
                // count 0 means everything, or fewer than count came back. Example: count 50
                // returning 37 caches 37; returning 50 caches nothing, since more may exist.
                if (filter == 0 && offset == 0 && (count <= 0 || data.size < count)) groupMemberCountCache[groupID] = data.size
                callback.onSuccess(data)
            }
        }, groupID, filter, offset, count)

    fun getGroupMemberByGroupID(callback: OnBase<in MutableList<GroupMembersInfo>>, groupID: String, offset: Int, count: Int) =
        getGroupMemberList(object : OnBase<List<GroupMembersInfo>> {
            override fun onError(code: Int, error: String?) = callback.onError(code, error)
            // Copies the list into a mutable one. The filter is fixed at 0, so a complete first
            // page also updates the count cache.
            override fun onSuccess(data: List<GroupMembersInfo>) = callback.onSuccess(data.toMutableList())
        }, groupID, 0, offset, count)

    /**
     * Offset 0 and count 0 request all members, so a successful result always stores the group's
     * size.
     */
    fun getGroupMembers(callback: OnBase<in List<GroupMembersInfo>>, groupID: String) = getGroupMemberList(callback, groupID, 0, 0, 0)

    fun clearGroupMemberCountCache(groupID: String) {
        groupMemberCountCache.remove(groupID)
    }

    fun isJoinGroup(groupID: String, callback: OnBase<in Boolean>) {
        // A cache hit calls back at once on the caller's thread, with no SDK call.
        isJoinGroupCache[groupID]?.let { return callback.onSuccess(it) }
        OpenIMClient.getInstance().groupManager.isJoinGroup(object : OnBase<Boolean> {
            override fun onError(code: Int, error: String?) = callback.onError(code, error)
            override fun onSuccess(data: Boolean) {
                // Only successful answers are cached; an error leaves the cache empty for the next
                // call.
                isJoinGroupCache[groupID] = data
                callback.onSuccess(data)
            }
        }, groupID)
    }

    fun clearIsJoinGroupCache(groupID: String) {
        isJoinGroupCache.remove(groupID)
    }

    fun inviteUserToGroup(callback: OnBase<in String>, groupID: String, userIDs: List<String>, reason: String?) =
        OpenIMClient.getInstance().groupManager.inviteUserToGroup(callback, groupID, userIDs, reason)

    fun kickGroupMember(callback: OnBase<in String>, groupID: String, userIDs: List<String>, reason: String?) =
        OpenIMClient.getInstance().groupManager.kickGroupMember(callback, groupID, userIDs, reason)

    fun transferGroupOwner(callback: OnBase<in String>, groupID: String, userID: String) =
        OpenIMClient.getInstance().groupManager.transferGroupOwner(callback, groupID, userID)

    fun dismissGroup(callback: OnBase<in String>, groupID: String) = OpenIMClient.getInstance().groupManager.dismissGroup(callback, groupID)

    fun quitGroup(callback: OnBase<in String>, groupID: String) = OpenIMClient.getInstance().groupManager.quitGroup(callback, groupID)

    fun changeGroupMute(callback: OnBase<in String>, groupID: String, mute: Boolean) =
        OpenIMClient.getInstance().groupManager.changeGroupMute(callback, groupID, mute)

    fun updateGroupFaceURL(groupID: String, faceURL: String, callback: OnBase<in String>) =
        setGroupInfo(GroupInfo().apply { this.groupID = groupID; this.faceURL = faceURL }, callback)

    fun getCachedGroupFaceURL(groupID: String): String? = groupFaceCache[groupID]

    /** The owner's client recomposes the avatar of a small group (GroupOwnerAvatarListener). */
    fun refreshGroupAvatarIfOwner(groupID: String) {
        // With nobody logged in, nothing is fetched.
        val me = loginUserID
        if (me.isEmpty()) return
        getGroupsInfo(GroupOwnerAvatarListener(me, groupID), listOf(groupID))
    }

    /**
     * Uses the application set by init.
     */
    suspend fun composeGroupAvatarFromMembers(userIDs: List<String>): File? = composeGroupAvatar(application, userIDs)

    /** Up to 9 member avatars in a grid (a member without one gets the first letter of the name), as a PNG in the cache. */
    suspend fun composeGroupAvatar(context: Context, memberIds: List<String>): File? = withContext(Dispatchers.IO) {
        // Duplicates are removed before the limit of nine, so repeated IDs don't take tiles. No
        // IDs means no file.
        val ids = memberIds.distinct().take(9)
        if (ids.isEmpty()) return@withContext null
        val users = suspendCancellableCoroutine { cont ->
            OpenIMClient.getInstance().userInfoManager.getUsersInfo(object : OnBase<List<UserInfo>> {
                // A failed user lookup resumes with an empty list, so every tile falls back to a
                // letter from its ID.
                override fun onError(code: Int, error: String?) = cont.resume(emptyList())
                override fun onSuccess(data: List<UserInfo>) = cont.resume(data)
            }, ids)
        }.associateBy { it.userID }
        val sources = ids.map { id ->
            val u = users[id]
            // A tile's letter is the first character of the nickname, or of the user ID when the
            // nickname is blank or missing.
            ComposeGroupAvatarSource(u?.faceURL?.takeIf { it.isNotBlank() }, (u?.nickname?.takeIf { it.isNotBlank() } ?: id).take(1))
        }
        try {
            val size = 300
            val columns = if (sources.size <= 4) 2 else 3
            val gap = 6
            // A 300 px square with 6 px gaps. Two columns give cells of (300 − 18) / 2 = 141 px;
            // three give (300 − 24) / 3 = 92 px.
            val cell = (size - gap * (columns + 1)) / columns
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap).apply { drawColor(Color.rgb(0xDD, 0xDE, 0xE0)) }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // Rows are rounded up, and top centres the block vertically. Example: 5 sources give 3
            // columns and 2 rows, so top = (300 − 184 − 6) / 2 = 55.
            val rows = (sources.size + columns - 1) / columns
            val top = (size - rows * cell - (rows - 1) * gap) / 2
            sources.forEachIndexed { i, src ->
                val row = i / columns
                // A short last row is centred on its own. With 5 sources, row 1 holds 2 tiles at
                // left 55 and 55 + 98 = 153; full rows start at 6.
                val inRow = if (row == rows - 1) sources.size - row * columns else columns
                val left = (size - inRow * cell - (inRow - 1) * gap) / 2 + (i % columns) * (cell + gap)
                val dst = Rect(left, top + row * (cell + gap), left + cell, top + row * (cell + gap) + cell)
                // Loading blocks the thread, which is acceptable here because the whole body runs
                // on Dispatchers.IO. A failed load gives a letter tile.
                val face = src.url?.let { loadBitmap(it) }
                if (face != null) {
                    canvas.drawBitmap(face, null, dst, paint)
                } else {
                    paint.color = Color.rgb(0x4A, 0x90, 0xE2)
                    canvas.drawRect(dst, paint)
                    paint.color = Color.WHITE
                    paint.textSize = cell * 0.5f
                    paint.textAlign = Paint.Align.CENTER
                    // Moving the baseline by −(descent + ascent) / 2 centres the glyph vertically
                    // in the tile.
                    canvas.drawText(src.letter, dst.exactCenterX(), dst.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint)
                }
            }
            // The timestamp makes each file name new. Nothing here deletes older files.
            File(context.cacheDir, "group_avatar_${System.currentTimeMillis()}.png").also { file ->
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        } catch (e: Exception) {
            // Any failure while drawing or writing gives null instead of a partial file path.
            FileLogger.e(TAG, "合成群头像失败: ${e.message}")
            null
        }
    }

    private fun loadBitmap(url: String): Bitmap? = try {
        // file: URIs are decoded from their path; any other URL is read as a stream. A failed
        // decode or a thrown error gives null.
        if (url.startsWith("file:")) BitmapFactory.decodeFile(Uri.parse(url).path)
        else URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    } catch (_: Exception) {
        null
    }

    // ---- friends and blacklist ----

    fun addFriend(userID: String, reqMsg: String, callback: OnBase<in String>) =
        OpenIMClient.getInstance().friendshipManager.addFriend(callback, userID, reqMsg)

    fun acceptFriendApplication(userID: String, handleMsg: String, callback: OnBase<in String>) =
        OpenIMClient.getInstance().friendshipManager.acceptFriendApplication(callback, userID, handleMsg)

    fun refuseFriendApplication(userID: String, handleMsg: String, callback: OnBase<in String>) =
        OpenIMClient.getInstance().friendshipManager.refuseFriendApplication(callback, userID, handleMsg)

    fun getRecvFriendApplicationList(callback: OnBase<in List<FriendApplicationInfo>>) =
        OpenIMClient.getInstance().friendshipManager.getRecvFriendApplicationList(callback)

    fun deleteFriend(userID: String, callback: OnBase<in String>) = OpenIMClient.getInstance().friendshipManager.deleteFriend(callback, userID)

    /** onSuccess(true) only for a friend; anything else arrives as onError. */
    fun checkIsFriend(userID: String, callback: OnBase<in Boolean>) =
        OpenIMClient.getInstance().friendshipManager.checkFriend(object : OnBase<List<FriendshipInfo>> {
            // SDK errors pass through unchanged.
            override fun onError(code: Int, error: String?) = callback.onError(code, error)
            override fun onSuccess(data: List<FriendshipInfo>) {
                // A non-friend result is reported as onError with code -1 and a fixed message.
                if (data.any { it.userID == userID && it.result == 1 }) callback.onSuccess(true) else callback.onError(-1, "对方不是你的好友")
            }
        }, listOf(userID))

    fun getBlackList(callback: OnBase<in List<UserInfo>>) =
        OpenIMClient.getInstance().friendshipManager.getBlacklist(object : OnBase<List<UserInfo>> {
            override fun onError(code: Int, error: String?) = callback.onError(code, error)
            override fun onSuccess(data: List<UserInfo>) {
                // The cache is replaced only on success; an error leaves the old contents. Entries
                // with a null userID are skipped.
                blacklistCache.clear()
                data.mapNotNullTo(blacklistCache) { it.userID }
                callback.onSuccess(data)
            }
        })

    private fun refreshBlacklistCache() = getBlackList(object : OnBase<List<UserInfo>> {
        // Used after login: errors are only logged and the loaded list is not passed on.
        override fun onError(code: Int, error: String?) = FileLogger.e(TAG, "获取黑名单失败: code=$code error=$error")
        override fun onSuccess(data: List<UserInfo>) {}
    })

    fun addBlacklist(userID: String, callback: OnBase<in String>) =
        OpenIMClient.getInstance().friendshipManager.addBlacklist(object : OnBase<String> {
            override fun onError(code: Int, error: String?) = callback.onError(code, error)
            override fun onSuccess(data: String?) {
                // The cache changes only after the SDK confirms, so a failed add leaves it
                // unchanged.
                blacklistCache.add(userID)
                callback.onSuccess(data)
            }
        }, userID)

    fun removeBlacklist(userID: String, callback: OnBase<in String>) =
        OpenIMClient.getInstance().friendshipManager.removeBlacklist(object : OnBase<String> {
            override fun onError(code: Int, error: String?) = callback.onError(code, error)
            override fun onSuccess(data: String?) {
                // The same rule applies on removal: the cache changes only on SDK success.
                blacklistCache.remove(userID)
                callback.onSuccess(data)
            }
        }, userID)

    /** From the blacklist as last loaded (at login, by getBlackList) or changed here. */
    fun isInBlacklist(userID: String): Boolean = blacklistCache.contains(userID)

    // ---- current activity ----

    private object ActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            // The most recently resumed activity becomes current. Pausing or stopping doesn't
            // clear it.
            currentActivityRef = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Cleared only if the destroyed activity is the one tracked, so destroying an older
            // screen keeps the newer one.
            if (currentActivityRef?.get() === activity) currentActivityRef = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
