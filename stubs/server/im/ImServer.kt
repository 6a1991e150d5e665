// Replaces the OpenIM server (not to be had here): in-memory state behind the OpenIM SDK replacement in stubs/io/openim.
package server.im

import com.google.gson.Gson
import io.openim.android.sdk.models.BlacklistInfo
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.ConversationReq
import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.NotificationElem
import io.openim.android.sdk.models.RevokedInfo
import io.openim.android.sdk.models.TextElem
import io.openim.android.sdk.models.UserInfo
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the OpenIM server, which can't be had here: the in-memory state behind the OpenIM SDK
 * replacement in stubs/io/openim. The app's backend replacement (server.backend) registers its accounts
 * here and issues their IM tokens, so an account registered over HTTP can log in to IM.
 *
 * Every call names the user it acts for, so tests and the start command can act as another user
 * (sendAs, addFriend, acceptFriendRequestAs, ...). What concerns the logged-in client reaches it through [push].
 */
object ImServer {
    class User(val userID: String, @Volatile var nickname: String, @Volatile var faceURL: String)

    /** A refused call: the SDK replacement hands code and message to the caller's onError. */
    class ImError(val code: Int, message: String) : Exception(message)

    /** What the server pushes to a logged-in client; the client drops what is not for its user. */
    interface Push {
        fun newMessage(userID: String, msg: Message)
        fun revoked(userID: String, info: RevokedInfo)
        fun conversations(userID: String, changed: List<ConversationInfo>, created: List<ConversationInfo>, totalUnread: Int)
        fun friendApplication(userID: String, accepted: Boolean?, info: FriendApplicationInfo)
        fun groupInfoChanged(userID: String, info: GroupInfo)
        fun groupMember(userID: String, change: Int, member: GroupMembersInfo)
        fun selfInfoUpdated(info: UserInfo)
        fun sessionEnded(userID: String, tokenExpired: Boolean)
    }

    const val MEMBER_ADDED = 1
    const val MEMBER_DELETED = 2
    const val MEMBER_CHANGED = 3
    const val OWNER = 100
    const val ADMIN = 60
    const val MEMBER = 20

    val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, String>()
    /**
     * Events reach the client as a direct call on the caller's thread, most of them while this
     * object's lock is held. The OpenIM server sends them over a network connection instead.
     */
    @Volatile var push: Push? = null

    private class Conv(val info: ConversationInfo) {
        var clearedSeq = 0L
        var hidden = false
        val deleted = HashSet<String>()
    }

    private class Group(val info: GroupInfo, val members: LinkedHashMap<String, GroupMembersInfo>)

    private val gson = Gson()
    /**
     * Conversations, messages, friends, blacklists and groups live only in these maps, so they are
     * lost when the process ends or on reset(). The OpenIM server keeps them in a database.
     */
    private val convs = HashMap<String, LinkedHashMap<String, Conv>>()
    private val messages = HashMap<String, MutableList<Message>>()
    private val localEx = HashMap<String, String>()
    private val friends = HashMap<String, MutableMap<String, Long>>()
    private val blacks = HashMap<String, LinkedHashMap<String, Long>>()
    private val applications = ArrayList<FriendApplicationInfo>()
    private val groups = HashMap<String, Group>()

    fun registerUser(userID: String, nickname: String, faceURL: String = ""): User =
        users.compute(userID) { _, old ->
            old?.apply { this.nickname = nickname; this.faceURL = faceURL } ?: User(userID, nickname, faceURL)
        }!!.also { u -> push?.selfInfoUpdated(UserInfo().apply { this.userID = userID; this.nickname = u.nickname; this.faceURL = u.faceURL }) }

    /** A new IM token for a registered user; earlier tokens of the user stay valid. */
    fun issueToken(userID: String): String {
        require(users.containsKey(userID)) { "unknown IM user $userID" }
        // These tokens never expire on their own; they end only through endSession with
        // tokenExpired. The OpenIM server gives its tokens a configured lifetime.
        return UUID.randomUUID().toString().also { tokens[it] = userID }
    }

    /** The user a token was issued to, or null for an unknown token. */
    fun userForToken(token: String): String? = tokens[token]

    @Synchronized
    /** The user logs in on another device (kicks the session here), or the user's tokens expire. */
    fun endSession(userID: String, tokenExpired: Boolean = false) {
        if (tokenExpired) tokens.values.removeIf { it == userID }
        push?.sessionEnded(userID, tokenExpired)
    }

    fun reset() {
        users.clear()
        tokens.clear()
        listOf(convs, messages, localEx, friends, blacks, groups).forEach { it.clear() }
        applications.clear()
    }

    fun singleConversationID(a: String, b: String): String = listOf(a, b).sorted().let { "si_${it[0]}_${it[1]}" }

    fun groupConversationID(groupID: String) = "sg_$groupID"

    private fun <T> copy(o: T, type: Class<T>): T = gson.fromJson(gson.toJson(o), type)
    private fun copy(m: Message) = copy(m, Message::class.java)
    private fun user(userID: String) = users[userID] ?: throw ImError(1004, "user $userID not found")
    private fun nameOf(userID: String) = users[userID]?.nickname ?: userID
    private fun now() = System.currentTimeMillis()

    // ---- conversations ----

    private fun conv(owner: String, cid: String, type: Int, sourceID: String, created: MutableList<Conv>? = null): Conv =
        convs.getOrPut(owner) { LinkedHashMap() }.getOrPut(cid) {
            Conv(ConversationInfo().apply {
                conversationID = cid
                conversationType = type
                if (type == 3) groupID = sourceID else userID = sourceID
                latestMsg = ""
                draftText = ""
                ex = ""
            }).also { created?.add(it) }
        }

    private fun findConv(owner: String, cid: String) =
        convs[owner]?.get(cid) ?: throw ImError(1004, "conversation $cid not found")

    private fun view(c: Conv): ConversationInfo = copy(c.info, ConversationInfo::class.java).apply {
        if (conversationType == 3) {
            groups[groupID]?.info?.let { showName = it.groupName; faceURL = it.faceURL }
        } else {
            showName = nameOf(userID)
            faceURL = users[userID]?.faceURL ?: ""
        }
    }

    private fun visible(owner: String, cid: String): List<Message> {
        val c = convs[owner]?.get(cid) ?: return emptyList()
        return messages[cid].orEmpty().filter { it.seq > c.clearedSeq && it.clientMsgID !in c.deleted }
            .map { m -> copy(m).also { it.localEx = localEx["$owner|${m.clientMsgID}"] ?: "" } }
    }

    private fun totalUnread(owner: String) = convs[owner].orEmpty().values.filter { it.info.recvMsgOpt == 0 }.sumOf { it.info.unreadCount }

    private fun changed(owner: String, changed: List<Conv>, created: List<Conv> = emptyList()) {
        push?.conversations(owner, changed.map(::view), created.map(::view), totalUnread(owner))
    }

    /** Like the SDK, asking for a conversation that is not there yet creates it. */
    @Synchronized
    fun conversation(owner: String, sourceID: String, sessionType: Int): ConversationInfo {
        val cid = if (sessionType == 1) singleConversationID(owner, sourceID) else groupConversationID(sourceID)
        return view(conv(owner, cid, if (sessionType == 1) 1 else 3, sourceID))
    }

    /** Pinned first, then the newest message or draft first; deleted and never used conversations are left out. */
    @Synchronized
    fun conversations(owner: String): List<ConversationInfo> = convs[owner].orEmpty().values
        .filter { !it.hidden && (it.info.latestMsgSendTime > 0 || !it.info.draftText.isNullOrEmpty()) }
        .sortedWith(compareByDescending<Conv> { it.info.isPinned }.thenByDescending { maxOf(it.info.latestMsgSendTime, it.info.draftTextTime) })
        .map(::view)

    @Synchronized
    fun setConversation(owner: String, cid: String, req: ConversationReq) {
        val c = findConv(owner, cid)
        req.pinned?.let { c.info.isPinned = it }
        req.recvMsgOpt?.let { c.info.recvMsgOpt = it }
        req.groupAtType?.let { c.info.groupAtType = it }
        req.ex?.let { c.info.ex = it }
        changed(owner, listOf(c))
    }

    @Synchronized
    fun setDraft(owner: String, cid: String, text: String) {
        val c = findConv(owner, cid)
        if (c.info.draftText == text) return
        c.info.draftText = text
        c.info.draftTextTime = if (text.isEmpty()) 0 else now()
        changed(owner, listOf(c))
    }

    @Synchronized
    fun markRead(owner: String, cid: String) {
        val c = findConv(owner, cid)
        if (c.info.unreadCount == 0) return
        c.info.unreadCount = 0
        changed(owner, listOf(c))
    }

    /** Clears the owner's copy of the history; with [delete] the conversation goes too. */
    @Synchronized
    fun clearConversation(owner: String, cid: String, delete: Boolean) {
        val c = findConv(owner, cid)
        c.clearedSeq = messages[cid]?.maxOfOrNull { it.seq } ?: 0
        c.info.latestMsg = ""
        c.info.unreadCount = 0
        c.info.groupAtType = 0
        if (delete) {
            // a deleted conversation leaves the client's list: no change event brings it back
            c.hidden = true
            c.info.draftText = ""
            c.info.isPinned = false
        } else {
            changed(owner, listOf(c))
        }
    }

    // ---- messages ----

    private fun latest(owner: String, c: Conv) {
        val last = visible(owner, c.info.conversationID).lastOrNull()
        c.info.latestMsg = last?.let { gson.toJson(it) } ?: ""
        c.info.latestMsgSendTime = last?.sendTime ?: c.info.latestMsgSendTime
    }

    private fun store(m: Message, cid: String, type: Int, receivers: Collection<String>) {
        val list = messages.getOrPut(cid) { ArrayList() }
        m.seq = (list.lastOrNull()?.seq ?: 0) + 1
        m.serverMsgID = UUID.randomUUID().toString().replace("-", "")
        m.sendTime = now()
        if (m.createTime == 0L) m.createTime = m.sendTime
        m.status = 2
        list.add(m)
        for (u in receivers.distinct()) {
            val created = ArrayList<Conv>()
            val source = if (type == 3) m.groupID else if (u == m.sendID) m.recvID else m.sendID
            val c = conv(u, cid, type, source, created)
            c.hidden = false
            latest(u, c)
            if (u != m.sendID && m.contentType < 1000) {
                c.info.unreadCount++
                val at = m.atTextElem?.atUserList.orEmpty()
                if (u in at) c.info.groupAtType = 1 else if ("AtAllTag" in at && c.info.groupAtType == 0) c.info.groupAtType = 2
            }
            if (u != m.sendID) push?.newMessage(u, copy(m))
            changed(u, if (created.isEmpty()) listOf(c) else emptyList(), created)
        }
    }

    /** Sends [msg] as [sender] to a user or a group; the stored copy, with seq, time and status 2, is returned. */
    @Synchronized
    fun send(sender: String, msg: Message, recvID: String?, groupID: String?): Message {
        val m = copy(msg)
        m.sendID = sender
        m.senderNickname = nameOf(sender)
        m.senderFaceUrl = users[sender]?.faceURL ?: ""
        if (!groupID.isNullOrEmpty()) {
            val g = groups[groupID] ?: throw ImError(1004, "group $groupID not found")
            if (g.info.status == 2) throw ImError(1204, "group dismissed")
            val me = g.members[sender] ?: throw ImError(1203, "not in group")
            if (g.info.status == 3 && me.roleLevel == MEMBER) throw ImError(1403, "group muted")
            m.groupID = groupID
            m.recvID = ""
            m.sessionType = 3
            store(m, groupConversationID(groupID), 3, g.members.keys)
        } else {
            user(recvID ?: throw ImError(1001, "no receiver"))
            if (blacks[recvID]?.containsKey(sender) == true) throw ImError(1302, "blocked by $recvID")
            m.recvID = recvID
            m.groupID = ""
            m.sessionType = 1
            store(m, singleConversationID(sender, recvID), 1, listOf(sender, recvID))
        }
        return copy(m)
    }

    /** A text message from [senderID], as if another user typed it. */
    fun sendAs(senderID: String, recvID: String?, groupID: String?, text: String): Message =
        send(senderID, Message().apply {
            clientMsgID = UUID.randomUUID().toString().replace("-", "")
            contentType = 101
            textElem = TextElem().apply { content = text }
        }, recvID, groupID)

    private fun find(cid: String, clientMsgID: String) =
        messages[cid]?.firstOrNull { it.clientMsgID == clientMsgID } ?: throw ImError(1004, "message $clientMsgID not found")

    /** The sender, or a group's owner or admin, turns a message into a revoke notification (2101). */
    @Synchronized
    fun revoke(revoker: String, cid: String, clientMsgID: String) {
        val m = find(cid, clientMsgID)
        val admin = m.sessionType == 3 && (groups[m.groupID]?.members?.get(revoker)?.roleLevel ?: 0) > MEMBER
        if (m.sendID != revoker && !admin) throw ImError(1002, "no permission to revoke")
        val info = RevokedInfo().apply {
            revokerID = revoker
            revokerNickname = nameOf(revoker)
            this.clientMsgID = clientMsgID
            revokeTime = now()
            sourceMessageSendTime = m.sendTime
            sourceMessageSendID = m.sendID
            sourceMessageSenderNickname = m.senderNickname
            sessionType = m.sessionType
            seq = m.seq
        }
        val detail = JSONObject(gson.toJson(info)).put("isAdminRevoke", m.sendID != revoker)
        val revoked = Message().apply {
            this.clientMsgID = m.clientMsgID; serverMsgID = m.serverMsgID; seq = m.seq
            createTime = m.createTime; sendTime = m.sendTime; status = 2
            sendID = m.sendID; recvID = m.recvID; groupID = m.groupID; sessionType = m.sessionType
            senderNickname = m.senderNickname; senderFaceUrl = m.senderFaceUrl
            contentType = 2101
            notificationElem = NotificationElem().apply { this.detail = detail.toString() }
        }
        messages.getValue(cid).replaceAll { if (it === m) revoked else it }
        for ((owner, list) in convs) {
            val c = list[cid] ?: continue
            latest(owner, c)
            if (owner != revoker) push?.revoked(owner, copy(info, RevokedInfo::class.java))
            changed(owner, listOf(c))
        }
    }

    /** Removes a message from [owner]'s view of the conversation only. */
    @Synchronized
    fun deleteMessage(owner: String, cid: String, clientMsgID: String) {
        find(cid, clientMsgID)
        val c = findConv(owner, cid)
        c.deleted.add(clientMsgID)
        latest(owner, c)
        changed(owner, listOf(c))
    }

    @Synchronized
    fun setLocalEx(owner: String, cid: String, clientMsgID: String, ex: String) {
        find(cid, clientMsgID)
        localEx["$owner|$clientMsgID"] = ex
    }

    /** Up to [count] messages before [startClientMsgID] (or the newest), oldest first, and whether older ones are left. */
    @Synchronized
    fun history(owner: String, cid: String, startClientMsgID: String?, count: Int): Pair<List<Message>, Boolean> {
        val all = visible(owner, cid)
        val start = startClientMsgID?.let { id -> all.indexOfFirst { it.clientMsgID == id } }?.takeIf { it >= 0 } ?: all.size
        val from = maxOf(0, start - count)
        return all.subList(from, start) to (from == 0)
    }

    private fun searchText(m: Message) = listOfNotNull(
        m.textElem?.content, m.atTextElem?.text, m.quoteElem?.text, m.fileElem?.fileName, m.mergeElem?.title, m.cardElem?.nickname
    ).joinToString("\n")

    /** Messages of [owner] by type and keyword, newest first, per conversation; page [pageIndex] counts from 1. */
    @Synchronized
    fun search(owner: String, cid: String?, keywords: List<String>?, types: List<Int>?, pageIndex: Int, count: Int): List<Pair<ConversationInfo, List<Message>>> {
        val targets = if (cid.isNullOrEmpty()) convs[owner].orEmpty().values.toList() else listOfNotNull(convs[owner]?.get(cid))
        return targets.mapNotNull { c ->
            val found = visible(owner, c.info.conversationID).filter { m ->
                (types.isNullOrEmpty() || m.contentType in types) &&
                    (keywords.isNullOrEmpty() || keywords.any { k -> searchText(m).contains(k, ignoreCase = true) })
            }.reversed()
            if (found.isEmpty()) null else view(c) to found
        }.let { items ->
            if (count <= 0) items else items.map { (c, list) -> c to list.drop((maxOf(pageIndex, 1) - 1) * count).take(count) }
        }
    }

    // ---- friends and blacklist ----

    private fun application(from: String, to: String, reqMsg: String) = FriendApplicationInfo().apply {
        fromUserID = from; fromNickname = nameOf(from); fromFaceURL = users[from]?.faceURL ?: ""
        toUserID = to; toNickname = nameOf(to); toFaceURL = users[to]?.faceURL ?: ""
        this.reqMsg = reqMsg
        createTime = now()
    }

    @Synchronized
    fun addFriend(from: String, to: String, reqMsg: String) {
        user(from); user(to)
        if (from == to) throw ImError(1001, "cannot add yourself")
        if (friends[from]?.contains(to) == true) throw ImError(1305, "already friends")
        if (blacks[to]?.containsKey(from) == true) throw ImError(1302, "blocked by $to")
        applications.removeAll { it.fromUserID == from && it.toUserID == to && it.handleResult == 0 }
        val app = application(from, to, reqMsg)
        applications.add(app)
        listOf(to, from).forEach { push?.friendApplication(it, null, copy(app, FriendApplicationInfo::class.java)) }
    }

    /** [handler] accepts or refuses the pending request of [from]; on accepting both become friends. */
    @Synchronized
    fun respondFriend(handler: String, from: String, accept: Boolean, handleMsg: String) {
        val app = applications.lastOrNull { it.fromUserID == from && it.toUserID == handler && it.handleResult == 0 }
            ?: throw ImError(1004, "no friend request from $from")
        app.handleResult = if (accept) 1 else -1
        app.handleMsg = handleMsg
        app.handlerUserID = handler
        app.handleTime = now()
        if (accept) {
            befriend(from, handler)
            store(Message().apply {
                clientMsgID = UUID.randomUUID().toString().replace("-", "")
                sendID = handler; recvID = from; groupID = ""; sessionType = 1; contentType = 1201
                senderNickname = nameOf(handler); senderFaceUrl = users[handler]?.faceURL ?: ""
                notificationElem = NotificationElem().apply {
                    detail = JSONObject().put("fromToUserID", JSONObject().put("fromUserID", from).put("toUserID", handler)).toString()
                }
            }, singleConversationID(from, handler), 1, listOf(from, handler))
        }
        listOf(handler, from).forEach { push?.friendApplication(it, accept, copy(app, FriendApplicationInfo::class.java)) }
    }

    fun acceptFriendRequestAs(userID: String, fromUserID: String) = respondFriend(userID, fromUserID, true, "")

    @Synchronized
    fun friendApplicationsTo(userID: String): List<FriendApplicationInfo> =
        applications.filter { it.toUserID == userID }.reversed().map { copy(it, FriendApplicationInfo::class.java) }

    /** [a] and [b] become each other's friends (an accepted request, or the backend's nearby approval). */
    @Synchronized
    fun befriend(a: String, b: String) {
        val now = now()
        friends.getOrPut(a) { LinkedHashMap() }.putIfAbsent(b, now)
        friends.getOrPut(b) { LinkedHashMap() }.putIfAbsent(a, now)
    }

    /** A user's friends (userID -> since, ms); the backend's friend list reads them too. */
    @Synchronized
    fun friendsOf(userID: String): Map<String, Long> = friends[userID].orEmpty().toMap()

    @Synchronized
    fun deleteFriend(owner: String, friend: String) {
        if (friends[owner]?.remove(friend) == null) throw ImError(1004, "$friend is not a friend")
    }

    @Synchronized
    fun addBlack(owner: String, userID: String) {
        user(userID)
        blacks.getOrPut(owner) { LinkedHashMap() }[userID] = now()
    }

    @Synchronized
    fun removeBlack(owner: String, userID: String) {
        if (blacks[owner]?.remove(userID) == null) throw ImError(1004, "$userID is not blocked")
    }

    fun usersInfo(userIDs: List<String>): List<UserInfo> = userIDs.mapNotNull { users[it] }.map { u ->
        UserInfo().apply { userID = u.userID; nickname = u.nickname; faceURL = u.faceURL }
    }

    @Synchronized
    fun blacklist(owner: String): List<UserInfo> = blacks[owner].orEmpty().map { (id, time) ->
        UserInfo().apply {
            userID = id; nickname = nameOf(id); faceURL = users[id]?.faceURL ?: ""
            blackInfo = BlacklistInfo().also { it.userID = id; it.nickname = nickname; it.faceURL = faceURL; it.createTime = time }
        }
    }

    // ---- groups ----

    private fun group(groupID: String) = groups[groupID] ?: throw ImError(1004, "group $groupID not found")

    private fun groupView(g: Group) = copy(g.info, GroupInfo::class.java).apply { memberCount = g.members.size }

    private fun role(g: Group, userID: String) = g.members[userID]?.roleLevel ?: 0

    private fun member(groupID: String, userID: String, roleLevel: Int, op: String) = GroupMembersInfo().apply {
        this.groupID = groupID; this.userID = userID; this.roleLevel = roleLevel
        nickname = nameOf(userID); faceURL = users[userID]?.faceURL ?: ""
        joinTime = now(); inviterUserID = op; operatorUserID = op; ex = ""
    }

    private fun userJson(userID: String) = JSONObject().put("userID", userID).put("nickname", nameOf(userID))

    /** A group notification (15xx) from [op] into the group conversation of its members and [also]. */
    private fun notify(g: Group, type: Int, op: String, extra: JSONObject = JSONObject(), also: Collection<String> = emptyList()) {
        val detail = extra.put("opUser", userJson(op)).put("group", JSONObject(gson.toJson(groupView(g))))
        store(Message().apply {
            clientMsgID = UUID.randomUUID().toString().replace("-", "")
            sendID = op; recvID = ""; groupID = g.info.groupID; sessionType = 3; contentType = type
            senderNickname = nameOf(op); senderFaceUrl = users[op]?.faceURL ?: ""
            notificationElem = NotificationElem().apply { this.detail = detail.toString() }
        }, groupConversationID(g.info.groupID), 3, g.members.keys + also)
    }

    private fun tellMembers(g: Group, change: Int, changed: List<GroupMembersInfo>, also: Collection<String> = emptyList()) {
        for (u in g.members.keys + also) changed.forEach { push?.groupMember(u, change, copy(it, GroupMembersInfo::class.java)) }
    }

    @Synchronized
    fun createGroup(owner: String, memberIDs: List<String>, adminIDs: List<String>, info: GroupInfo): GroupInfo {
        (memberIDs + adminIDs).forEach { user(it) }
        val gid = info.groupID?.takeIf { it.isNotEmpty() && !groups.containsKey(it) } ?: generateSequence { (1_000_000_000L..9_999_999_999L).random().toString() }.first { !groups.containsKey(it) }
        val g = Group(copy(info, GroupInfo::class.java).apply {
            groupID = gid; ownerUserID = owner; creatorUserID = owner; createTime = now(); status = 0
            if (groupName.isNullOrEmpty()) groupName = (listOf(owner) + memberIDs).take(3).joinToString("、") { nameOf(it) }
        }, LinkedHashMap())
        g.members[owner] = member(gid, owner, OWNER, owner)
        adminIDs.forEach { g.members.putIfAbsent(it, member(gid, it, ADMIN, owner)) }
        memberIDs.forEach { g.members.putIfAbsent(it, member(gid, it, MEMBER, owner)) }
        groups[gid] = g
        notify(g, 1501, owner, JSONObject().put("memberList", JSONArray(g.members.keys.map { userJson(it) })))
        tellMembers(g, MEMBER_ADDED, g.members.values.filter { it.userID != owner })
        return groupView(g)
    }

    /** Owner and admins change the fields [info] sets; a new notification (1519) or name (1520) is announced as such. */
    @Synchronized
    fun setGroupInfo(op: String, info: GroupInfo) {
        val g = group(info.groupID ?: "")
        if (role(g, op) <= MEMBER) throw ImError(1002, "only the owner or an admin may change the group")
        val type = when {
            info.notification != null && info.notification != g.info.notification -> 1519
            info.groupName != null && info.groupName != g.info.groupName -> 1520
            else -> 1502
        }
        info.groupName?.let { g.info.groupName = it }
        info.faceURL?.let { g.info.faceURL = it }
        info.introduction?.let { g.info.introduction = it }
        info.ex?.let { g.info.ex = it }
        info.notification?.let { g.info.notification = it; g.info.notificationUserID = op; g.info.notificationUpdateTime = now() }
        info.applyMemberFriend?.let { g.info.applyMemberFriend = it }
        info.needVerification?.let { g.info.needVerification = it }
        info.lookMemberInfo?.let { g.info.lookMemberInfo = it }
        notify(g, type, op)
        g.members.keys.forEach { push?.groupInfoChanged(it, groupView(g)) }
    }

    @Synchronized
    fun groupsInfo(groupIDs: List<String>): List<GroupInfo> = groupIDs.mapNotNull { groups[it] }.map(::groupView)

    /** filter: 0 all, 1 owner, 2 admins, 3 members, 4 admins and members, 5 owner and admins. */
    @Synchronized
    fun groupMembers(groupID: String, filter: Int, offset: Int, count: Int): List<GroupMembersInfo> {
        val roles = when (filter) {
            1 -> setOf(OWNER); 2 -> setOf(ADMIN); 3 -> setOf(MEMBER); 4 -> setOf(ADMIN, MEMBER); 5 -> setOf(OWNER, ADMIN)
            else -> setOf(OWNER, ADMIN, MEMBER)
        }
        return group(groupID).members.values.filter { it.roleLevel in roles }.drop(offset).take(if (count > 0) count else Int.MAX_VALUE)
            .map { copy(it, GroupMembersInfo::class.java) }
    }

    @Synchronized
    fun isInGroup(userID: String, groupID: String) = groups[groupID]?.let { it.info.status != 2 && it.members.containsKey(userID) } ?: false

    @Synchronized
    fun invite(op: String, groupID: String, userIDs: List<String>) {
        val g = group(groupID)
        if (!g.members.containsKey(op)) throw ImError(1203, "not in group")
        userIDs.forEach { user(it) }
        val added = userIDs.filter { !g.members.containsKey(it) }.map { member(groupID, it, MEMBER, op).also { m -> g.members[it] = m } }
        if (added.isEmpty()) return
        notify(g, 1509, op, JSONObject().put("inviterUser", userJson(op)).put("invitedUserList", JSONArray(added.map { userJson(it.userID) })))
        tellMembers(g, MEMBER_ADDED, added)
    }

    @Synchronized
    fun kick(op: String, groupID: String, userIDs: List<String>) {
        val g = group(groupID)
        if (userIDs.any { role(g, op) <= role(g, it) }) throw ImError(1002, "no permission to remove these members")
        val removed = userIDs.mapNotNull { g.members.remove(it) }
        notify(g, 1508, op, JSONObject().put("kickedUserList", JSONArray(removed.map { userJson(it.userID) })), removed.map { it.userID })
        tellMembers(g, MEMBER_DELETED, removed, removed.map { it.userID })
    }

    @Synchronized
    fun quit(userID: String, groupID: String) {
        val g = group(groupID)
        if (role(g, userID) == OWNER) throw ImError(1002, "the owner cannot quit; transfer or dismiss the group")
        val gone = g.members.remove(userID) ?: throw ImError(1203, "not in group")
        notify(g, 1504, userID, JSONObject().put("quitUser", userJson(userID)), listOf(userID))
        tellMembers(g, MEMBER_DELETED, listOf(gone), listOf(userID))
    }

    @Synchronized
    fun transferOwner(op: String, groupID: String, newOwner: String) {
        val g = group(groupID)
        if (role(g, op) != OWNER) throw ImError(1002, "only the owner may transfer the group")
        val next = g.members[newOwner] ?: throw ImError(1203, "$newOwner is not in the group")
        g.members.getValue(op).roleLevel = MEMBER
        next.roleLevel = OWNER
        g.info.ownerUserID = newOwner
        notify(g, 1507, op, JSONObject().put("newGroupOwner", userJson(newOwner)))
        tellMembers(g, MEMBER_CHANGED, listOf(g.members.getValue(op), next))
        g.members.keys.forEach { push?.groupInfoChanged(it, groupView(g)) }
    }

    @Synchronized
    fun dismiss(op: String, groupID: String) {
        val g = group(groupID)
        if (role(g, op) != OWNER) throw ImError(1002, "only the owner may dismiss the group")
        g.info.status = 2
        notify(g, 1511, op)
        g.members.keys.forEach { push?.groupInfoChanged(it, groupView(g)) }
    }

    /** Mutes (status 3) or unmutes (0) the whole group; owner and admins may still speak. */
    @Synchronized
    fun mute(op: String, groupID: String, mute: Boolean) {
        val g = group(groupID)
        if (role(g, op) <= MEMBER) throw ImError(1002, "only the owner or an admin may mute the group")
        g.info.status = if (mute) 3 else 0
        notify(g, if (mute) 1514 else 1515, op)
        g.members.keys.forEach { push?.groupInfoChanged(it, groupView(g)) }
    }
}
