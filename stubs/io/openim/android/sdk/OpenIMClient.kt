// Replaces the OpenIM Android SDK client (io.openim.android.sdk, not served by any registry): one client per
// process, talking to the in-memory server.im.ImServer; callbacks and listeners run on the main thread.
package io.openim.android.sdk

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConnListener
import io.openim.android.sdk.listener.OnConversationListener
import io.openim.android.sdk.listener.OnFriendshipListener
import io.openim.android.sdk.listener.OnGroupListener
import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.listener.OnUserListener
import io.openim.android.sdk.models.AdvancedMessage
import io.openim.android.sdk.models.AtTextElem
import io.openim.android.sdk.models.AtUserInfo
import io.openim.android.sdk.models.CardElem
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.ConversationReq
import io.openim.android.sdk.models.CustomElem
import io.openim.android.sdk.models.FaceElem
import io.openim.android.sdk.models.FileElem
import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.FriendshipInfo
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import io.openim.android.sdk.models.MergeElem
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.PictureElem
import io.openim.android.sdk.models.PictureInfo
import io.openim.android.sdk.models.QuoteElem
import io.openim.android.sdk.models.RevokedInfo
import io.openim.android.sdk.models.SearchResult
import io.openim.android.sdk.models.SearchResultItem
import io.openim.android.sdk.models.SoundElem
import io.openim.android.sdk.models.TextElem
import io.openim.android.sdk.models.UserInfo
import io.openim.android.sdk.models.VideoElem
import server.im.ImServer
import java.io.File
import java.util.UUID

private val main = Handler(Looper.getMainLooper())

/** Runs [work] against the server now and hands its result, or its refusal, to [cb] on the main thread. */
private fun <T> call(cb: OnBase<in T>?, work: () -> T) {
    val result = try {
        Result.success(work())
    } catch (e: ImServer.ImError) {
        Result.failure(e)
    }
    main.post {
        result.fold({ cb?.onSuccess(it) }, { cb?.onError((it as ImServer.ImError).code, it.message) })
    }
}

class OpenIMClient private constructor() : ImServer.Push {
    @Volatile private var loginUserID = ""
    @Volatile private var loginStatus = 1
    private var connListener: OnConnListener? = null
    private var conversationListener: OnConversationListener? = null
    private var msgListener: OnAdvanceMsgListener? = null
    private var friendshipListener: OnFriendshipListener? = null
    private var groupListener: OnGroupListener? = null
    private var userListener: OnUserListener? = null

    val conversationManager = ConversationManager()
    val messageManager = MessageManager()
    val groupManager = GroupManager()
    val friendshipManager = FriendshipManager()
    val userInfoManager = UserInfoManager()

    companion object {
        private val instance = OpenIMClient()

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * The application argument is not used, and there is no server address or data folder to set.
     * Pointing ImServer.push at this client is what lets the in-memory server's events reach the
     * listeners.
     */
    fun initSDK(application: Application, listener: OnConnListener): Boolean {
        connListener = listener
        ImServer.push = this
        return true
    }

    /** 1 logged out, 2 logging in, 3 logged in. */
    fun getLoginStatus() = loginStatus

    fun getLoginUserID() = loginUserID

    private fun me(): String = loginUserID.ifEmpty { throw ImServer.ImError(10001, "not logged in") }

    fun login(cb: OnBase<in String>, userID: String, token: String) {
        if (loginStatus != 1) {
            main.post { cb.onError(10102, "already logged in as $loginUserID") }
            return
        }
        loginStatus = 2
        main.post { connListener?.onConnecting() }
        if (ImServer.userForToken(token) != userID) {
            loginStatus = 1
            main.post {
                connListener?.onConnectFailed(1502, "token invalid")
                cb.onError(1502, "token invalid")
            }
            return
        }
        loginUserID = userID
        loginStatus = 3
        main.post {
            connListener?.onConnectSuccess()
            cb.onSuccess("")
            conversationListener?.onSyncServerStart()
            conversationListener?.onSyncServerFinish()
        }
    }

    fun logout(cb: OnBase<in String>) {
        if (loginStatus == 1) {
            main.post { cb.onError(10001, "not logged in") }
            return
        }
        loginUserID = ""
        loginStatus = 1
        main.post { cb.onSuccess("") }
    }

    // ---- what the server pushes; only what concerns the logged-in user reaches the listeners ----

    private fun forMe(userID: String, action: () -> Unit) {
        if (userID == loginUserID && loginStatus == 3) main.post(action)
    }

    override fun sessionEnded(userID: String, tokenExpired: Boolean) = forMe(userID) {
        loginUserID = ""
        loginStatus = 1
        if (tokenExpired) connListener?.onUserTokenExpired() else connListener?.onKickedOffline()
    }

    override fun newMessage(userID: String, msg: Message) = forMe(userID) { msgListener?.onRecvNewMessage(msg) }

    override fun revoked(userID: String, info: RevokedInfo) = forMe(userID) { msgListener?.onRecvMessageRevokedV2(info) }

    override fun conversations(userID: String, changed: List<ConversationInfo>, created: List<ConversationInfo>, totalUnread: Int) =
        forMe(userID) {
            if (created.isNotEmpty()) conversationListener?.onNewConversation(created)
            if (changed.isNotEmpty()) conversationListener?.onConversationChanged(changed)
            conversationListener?.onTotalUnreadMessageCountChanged(totalUnread)
        }

    override fun friendApplication(userID: String, accepted: Boolean?, info: FriendApplicationInfo) = forMe(userID) {
        when (accepted) {
            null -> friendshipListener?.onFriendApplicationAdded(info)
            true -> friendshipListener?.onFriendApplicationAccepted(info)
            false -> friendshipListener?.onFriendApplicationRejected(info)
        }
    }

    override fun groupInfoChanged(userID: String, info: GroupInfo) = forMe(userID) { groupListener?.onGroupInfoChanged(info) }

    override fun groupMember(userID: String, change: Int, member: GroupMembersInfo) = forMe(userID) {
        when (change) {
            ImServer.MEMBER_ADDED -> groupListener?.onGroupMemberAdded(member)
            ImServer.MEMBER_DELETED -> groupListener?.onGroupMemberDeleted(member)
            else -> groupListener?.onGroupMemberInfoChanged(member)
        }
    }

    override fun selfInfoUpdated(info: UserInfo) = forMe(info.userID) { userListener?.onSelfInfoUpdated(info) }

    inner class ConversationManager {
        fun setOnConversationListener(listener: OnConversationListener?) { conversationListener = listener }

        fun getAllConversationList(cb: OnBase<in List<ConversationInfo>>) = call(cb) { ImServer.conversations(me()) }

        fun getOneConversation(cb: OnBase<in ConversationInfo>, sourceID: String, sessionType: Int) =
            call(cb) { ImServer.conversation(me(), sourceID, sessionType) }

        fun setConversation(cb: OnBase<in String>?, conversationID: String, req: ConversationReq) =
            call(cb) { ImServer.setConversation(me(), conversationID, req); "" }

        fun setConversationDraft(cb: OnBase<in String>?, conversationID: String, draftText: String) =
            call(cb) { ImServer.setDraft(me(), conversationID, draftText); "" }

        fun deleteConversationAndDeleteAllMsg(cb: OnBase<in String>?, conversationID: String) =
            call(cb) { ImServer.clearConversation(me(), conversationID, delete = true); "" }
    }

    inner class MessageManager {
        fun setAdvancedMsgListener(listener: OnAdvanceMsgListener?) { msgListener = listener }

        private fun create(type: Int, fill: Message.() -> Unit) = Message().apply {
            clientMsgID = UUID.randomUUID().toString().replace("-", "")
            createTime = System.currentTimeMillis()
            sendID = loginUserID
            ImServer.users[loginUserID]?.let { senderNickname = it.nickname; senderFaceUrl = it.faceURL }
            contentType = type
            status = 1
            fill()
        }

        private fun url(path: String?) = if (path.isNullOrEmpty()) "" else Uri.fromFile(File(path)).toString()

        fun createTextMessage(text: String) = create(101) { textElem = TextElem().apply { content = text } }

        fun createTextAtMessage(text: String, atUserIDList: List<String>, atUserInfoList: List<AtUserInfo>?, quoteMessage: Message?) =
            create(106) {
                atTextElem = AtTextElem().apply {
                    this.text = text; atUserList = atUserIDList; atUsersInfo = atUserInfoList; this.quoteMessage = quoteMessage
                }
            }

        fun createQuoteMessage(text: String, message: Message) =
            create(114) { quoteElem = QuoteElem().apply { this.text = text; quoteMessage = message } }

        fun createImageMessageFromFullPath(imagePath: String) = create(102) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(imagePath, it) }
            val picture = PictureInfo().apply {
                url = url(imagePath); width = bounds.outWidth; height = bounds.outHeight
                size = File(imagePath).length(); type = bounds.outMimeType
            }
            pictureElem = PictureElem().apply { sourcePath = imagePath; sourcePicture = picture; bigPicture = picture; snapshotPicture = picture }
        }

        fun createSoundMessageFromFullPath(soundPath: String, duration: Long) = create(103) {
            soundElem = SoundElem().apply { this.soundPath = soundPath; sourceUrl = url(soundPath); dataSize = File(soundPath).length(); this.duration = duration }
        }

        fun createVideoMessageFromFullPath(videoPath: String, videoType: String, duration: Long, snapshotPath: String) = create(104) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(snapshotPath, it) }
            videoElem = VideoElem().apply {
                this.videoPath = videoPath; videoUrl = url(videoPath); this.videoType = videoType; videoSize = File(videoPath).length()
                this.duration = duration; this.snapshotPath = snapshotPath; snapshotUrl = url(snapshotPath)
                snapshotWidth = bounds.outWidth.coerceAtLeast(0); snapshotHeight = bounds.outHeight.coerceAtLeast(0)
            }
        }

        fun createFileMessageFromFullPath(filePath: String, fileName: String) = create(105) {
            fileElem = FileElem().apply { this.filePath = filePath; sourceUrl = url(filePath); this.fileName = fileName; fileSize = File(filePath).length() }
        }

        fun createMergerMessage(messageList: List<Message>, title: String, summaryList: List<String>) =
            create(107) { mergeElem = MergeElem().apply { this.title = title; abstractList = summaryList; multiMessage = messageList } }

        fun createCardMessage(card: CardElem) = create(108) { cardElem = card }

        fun createFaceMessage(index: Int, data: String) = create(115) { faceElem = FaceElem().apply { this.index = index; this.data = data } }

        fun createCustomMessage(data: String, extension: String, description: String) =
            create(110) { customElem = CustomElem().apply { this.data = data; this.extension = extension; this.description = description } }

        /** A copy of [message] to send again under a new clientMsgID. */
        fun createForwardMessage(message: Message): Message = create(message.contentType) {
            // The new message shares the element objects of the original, so a change made through
            // one shows in the other. The OpenIM SDK builds the forwarded message anew from its
            // serialized form, with its own elements.
            textElem = message.textElem; pictureElem = message.pictureElem; soundElem = message.soundElem; videoElem = message.videoElem
            fileElem = message.fileElem; atTextElem = message.atTextElem; customElem = message.customElem; quoteElem = message.quoteElem
            mergeElem = message.mergeElem; faceElem = message.faceElem; cardElem = message.cardElem; ex = message.ex
        }

        /** Files are not uploaded anywhere: a message's media URLs are file URLs of the sender's paths. */
        fun sendMessage(cb: OnMsgSendCallback, message: Message, recvUid: String?, recvGid: String?) {
            val hasMedia = message.pictureElem != null || message.soundElem != null || message.videoElem != null || message.fileElem != null
            val result = try {
                me()
                // Progress is reported only once, as 100, before the send. The OpenIM SDK reports
                // progress as it uploads the media file.
                if (hasMedia) main.post { cb.onProgress(100) }
                Result.success(ImServer.send(loginUserID, message, recvUid, recvGid))
            } catch (e: ImServer.ImError) {
                Result.failure(e)
            }
            main.post {
                result.fold({
                    message.status = 2
                    cb.onSuccess(it)
                }, {
                    message.status = 3
                    cb.onError((it as ImServer.ImError).code, it.message)
                })
            }
        }

        fun revokeMessage(cb: OnBase<in String>?, conversationID: String, clientMsgID: String) =
            call(cb) { ImServer.revoke(me(), conversationID, clientMsgID); "" }

        /** Deletes the message for this user, here and on the server. */
        fun deleteMessage(cb: OnBase<in String>?, conversationID: String, clientMsgID: String) =
            call(cb) { ImServer.deleteMessage(me(), conversationID, clientMsgID); "" }

        /**
         * This also deletes the message on the server, exactly as deleteMessage does. In the
         * OpenIM SDK, this call removes the message only from the device's local storage.
         */
        fun deleteMessageFromLocalStorage(cb: OnBase<in String>?, conversationID: String, clientMsgID: String) = deleteMessage(cb, conversationID, clientMsgID)

        fun markConversationMessageAsRead(cb: OnBase<in String>?, conversationID: String) =
            call(cb) { ImServer.markRead(me(), conversationID); "" }

        fun clearConversationAndDeleteAllMsg(cb: OnBase<in String>?, conversationID: String) =
            call(cb) { ImServer.clearConversation(me(), conversationID, delete = false); "" }

        fun setMessageLocalEx(cb: OnBase<in String>?, conversationID: String, clientMsgID: String, localEx: String) =
            call(cb) { ImServer.setLocalEx(me(), conversationID, clientMsgID, localEx); "" }

        /** [count] messages before [startMsg] (or the newest), oldest first. */
        fun getAdvancedHistoryMessageList(cb: OnBase<in AdvancedMessage>, conversationID: String, startMsg: Message?, count: Int) = call(cb) {
            val (list, end) = ImServer.history(me(), conversationID, startMsg?.clientMsgID, count)
            AdvancedMessage().apply { messageList = list; isEnd = end; lastMinSeq = list.firstOrNull()?.seq ?: 0 }
        }

        /** Time range and sender filters are not applied; pageIndex counts from 1. */
        fun searchLocalMessages(
            cb: OnBase<in SearchResult>, conversationID: String?, keywordList: List<String>?, keywordListMatchType: Int,
            senderUserIDList: List<String>?, messageTypeList: List<Int>?, searchTimePosition: Int, searchTimePeriod: Int,
            pageIndex: Int, count: Int
        ) = call(cb) {
            val found = ImServer.search(me(), conversationID, keywordList, messageTypeList, pageIndex, count)
            SearchResult().apply {
                searchResultItems = found.map { (c, list) ->
                    SearchResultItem().apply {
                        this.conversationID = c.conversationID; conversationType = c.conversationType; showName = c.showName
                        faceURL = c.faceURL; messageCount = list.size; messageList = list
                    }
                }
                totalCount = found.sumOf { it.second.size }
            }
        }
    }

    inner class GroupManager {
        fun setOnGroupListener(listener: OnGroupListener?) { groupListener = listener }

        fun createGroup(cb: OnBase<in GroupInfo>, memberUserIDs: List<String>, adminUserIDs: List<String>, groupInfo: GroupInfo, ownerUserID: String) =
            call(cb) { ImServer.createGroup(ownerUserID.ifEmpty { me() }, memberUserIDs, adminUserIDs, groupInfo) }

        fun setGroupInfo(cb: OnBase<in String>?, groupInfo: GroupInfo) = call(cb) { ImServer.setGroupInfo(me(), groupInfo); "" }

        fun getGroupsInfo(cb: OnBase<in List<GroupInfo>>, groupIDs: List<String>) = call(cb) { me(); ImServer.groupsInfo(groupIDs) }

        fun getGroupMemberList(cb: OnBase<in List<GroupMembersInfo>>, groupID: String, filter: Int, offset: Int, count: Int) =
            call(cb) { me(); ImServer.groupMembers(groupID, filter, offset, count) }

        fun isJoinGroup(cb: OnBase<in Boolean>, groupID: String) = call(cb) { ImServer.isInGroup(me(), groupID) }

        fun inviteUserToGroup(cb: OnBase<in String>?, groupID: String, userIDs: List<String>, reason: String?) =
            call(cb) { ImServer.invite(me(), groupID, userIDs); "" }

        fun kickGroupMember(cb: OnBase<in String>?, groupID: String, userIDs: List<String>, reason: String?) =
            call(cb) { ImServer.kick(me(), groupID, userIDs); "" }

        fun transferGroupOwner(cb: OnBase<in String>?, groupID: String, userID: String) =
            call(cb) { ImServer.transferOwner(me(), groupID, userID); "" }

        fun dismissGroup(cb: OnBase<in String>?, groupID: String) = call(cb) { ImServer.dismiss(me(), groupID); "" }

        fun quitGroup(cb: OnBase<in String>?, groupID: String) = call(cb) { ImServer.quit(me(), groupID); "" }

        fun changeGroupMute(cb: OnBase<in String>?, groupID: String, mute: Boolean) = call(cb) { ImServer.mute(me(), groupID, mute); "" }
    }

    inner class FriendshipManager {
        fun setOnFriendshipListener(listener: OnFriendshipListener?) { friendshipListener = listener }

        fun addFriend(cb: OnBase<in String>?, userID: String, reqMsg: String) = call(cb) { ImServer.addFriend(me(), userID, reqMsg); "" }

        fun acceptFriendApplication(cb: OnBase<in String>?, userID: String, handleMsg: String) =
            call(cb) { ImServer.respondFriend(me(), userID, true, handleMsg); "" }

        fun refuseFriendApplication(cb: OnBase<in String>?, userID: String, handleMsg: String) =
            call(cb) { ImServer.respondFriend(me(), userID, false, handleMsg); "" }

        fun getRecvFriendApplicationList(cb: OnBase<in List<FriendApplicationInfo>>) = call(cb) { ImServer.friendApplicationsTo(me()) }

        fun deleteFriend(cb: OnBase<in String>?, userID: String) = call(cb) { ImServer.deleteFriend(me(), userID); "" }

        /** result 1 for each user in this user's friend list, else 0. */
        fun checkFriend(cb: OnBase<in List<FriendshipInfo>>, userIDs: List<String>) = call(cb) {
            val friends = ImServer.friendsOf(me())
            userIDs.map { id -> FriendshipInfo().apply { userID = id; result = if (id in friends) 1 else 0 } }
        }

        fun getBlacklist(cb: OnBase<in List<UserInfo>>) = call(cb) { ImServer.blacklist(me()) }

        fun addBlacklist(cb: OnBase<in String>?, userID: String) = call(cb) { ImServer.addBlack(me(), userID); "" }

        fun removeBlacklist(cb: OnBase<in String>?, userID: String) = call(cb) { ImServer.removeBlack(me(), userID); "" }
    }

    inner class UserInfoManager {
        fun setOnUserListener(listener: OnUserListener?) { userListener = listener }

        fun getUsersInfo(cb: OnBase<in List<UserInfo>>, userIDs: List<String>) = call(cb) { me(); ImServer.usersInfo(userIDs) }
    }
}
