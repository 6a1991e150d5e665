/*
 * Exercises OpenIMInitializer against the in-process ImServer under Robolectric. Before each test
 * any leftover login is ended, the server is emptied, three users are registered with IM tokens,
 * the client is initialised and an Events recorder is attached to ConversationEvents. Requests
 * report through a Box callback, and call and login idle the main looper once after the request so
 * callbacks posted there have run before the assertions read them. Tests cover login success and
 * failure, connection status, sending, blocking, revoking, groups and friend requests.
 */
package com.example.dkchat.im

import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import io.openim.android.sdk.models.Message
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import server.im.ImServer

@RunWith(RobolectricTestRunner::class)
class OpenIMInitializerTest {
    /**
     * Holds the outcome of one callback: value stays null and code 0 until onSuccess or onError
     * runs, so a test can tell which path was taken.
     */
    private class Box<T> : OnBase<T> {
        var value: T? = null
        var code = 0
        var error: String? = null
        override fun onSuccess(data: T) { value = data }
        override fun onError(code: Int, error: String?) { this.code = code; this.error = error }
    }

    /**
     * Collects everything ConversationEvents delivers during a test; totalUnread starts at -1, so
     * an unchanged value means no total was reported.
     */
    private class Events : ConversationEvents.Listener, ConversationEvents.ConnectionListener {
        val new = mutableListOf<ConversationInfo>()
        val changed = mutableListOf<ConversationInfo>()
        val status = mutableListOf<ConversationEvents.ConnectionStatus>()
        var totalUnread = -1
        override fun onNewConversations(list: List<ConversationInfo>) { new += list }
        override fun onConversationsChanged(list: List<ConversationInfo>, changeType: ConversationEvents.ChangeType) { changed += list }
        override fun onSyncStart() {}
        override fun onSyncFinish() {}
        override fun onTotalUnreadChanged(count: Int) { totalUnread = count }
        override fun onConnectionStatusChanged(status: ConversationEvents.ConnectionStatus) { this.status += status }
    }

    private val events = Events()
    /**
     * User id to the token ImServer issued in setUp; login on an id missing here throws from
     * getValue.
     */
    private val tokens = mutableMapOf<String, String>()

    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Runs the request, then idles once; a result posted after that idle would leave the Box
     * empty.
     */
    private fun <T> call(block: (Box<T>) -> Unit): Box<T> = Box<T>().also { block(it); idle() }

    private fun login(userID: String): Triple<Boolean, Int, String?> {
        // Starts as not ok with code 0, so a callback that never runs reads as a failed login.
        var result = Triple(false, 0, null as String?)
        OpenIMInitializer.login(userID, tokens.getValue(userID)) { ok, code, error -> result = Triple(ok, code, error) }
        idle()
        return result
    }

    private fun text(content: String): Message = OpenIMClient.getInstance().messageManager.createTextMessage(content)

    @Before
    fun setUp() {
        // An IM login left by an earlier test is ended before ImServer is reset.
        if (OpenIMInitializer.isLoggedIn()) {
            OpenIMInitializer.logout(null)
            idle()
        }
        ImServer.reset()
        OpenIMInitializer.resetInitState()
        for ((id, name) in listOf("u1001" to "小明", "u1002" to "小红", "u1003" to "小刚")) {
            ImServer.registerUser(id, name)
            tokens[id] = ImServer.issueToken(id)
        }
        OpenIMInitializer.init(RuntimeEnvironment.getApplication())
        ConversationEvents.addListener(events)
        ConversationEvents.addConnectionListener(events)
        // Status events raised while attaching or during init are dropped, so each test sees only
        // those caused by its own login.
        events.status.clear()
    }

    @After
    fun tearDown() {
        ConversationEvents.removeListener(events)
        ConversationEvents.removeConnectionListener(events)
    }

    @Test
    fun loginWithImTokenLogsTheUserIn() {
        val (ok, code, _) = login("u1001")

        assertTrue(ok)
        assertEquals(0, code)
        assertTrue(OpenIMInitializer.isLoggedIn())
        assertEquals("u1001", OpenIMInitializer.getLoginUserID())
        assertEquals("u1001", OpenIMInitializer.loginUserID)
        assertTrue(OpenIMInitializer.loginCallbackSuccess)
        assertFalse(OpenIMInitializer.isLoggingIn)
    }

    @Test
    fun loginReportsTheConnectionThroughConnectionListener() {

        login("u1001")

        // Exactly two statuses, CONNECTING then CONNECTED, in that order.
        assertEquals(listOf(ConversationEvents.ConnectionStatus.CONNECTING, ConversationEvents.ConnectionStatus.CONNECTED), events.status)
        assertTrue(OpenIMInitializer.isConnected)
    }

    @Test
    fun wrongTokenReachesTheLoginCallbackAsError() {
        var result: Triple<Boolean, Int, String?>? = null
        // A token ImServer never issued must reach the callback as not ok, with a non-zero code
        // and a non-empty message, and leave the login flags false.
        OpenIMInitializer.login("u1001", "not-a-token") { ok, code, error -> result = Triple(ok, code, error) }
        idle()

        val (ok, code, error) = result!!
        assertFalse(ok)
        assertNotEquals(0, code)
        assertFalse(error.isNullOrEmpty())
        assertFalse(OpenIMInitializer.isLoggedIn())
        assertFalse(OpenIMInitializer.loginCallbackSuccess)
        assertFalse(OpenIMInitializer.isLoggingIn)
    }

    @Test
    fun sentTextShowsUnreadInThePeersConversation() {
        login("u1001")
        val sent = call<Message> { OpenIMInitializer.sendMessage(text("晚上一起吃饭"), "u1002", null, it) }
        assertEquals(2, sent.value!!.status)

        // Switching accounts logs the first one out before logging in (LoginCallback).
        assertTrue(login("u1002").first)
        assertEquals("u1002", OpenIMInitializer.getLoginUserID())
        // As u1002 there is exactly one conversation, whose id buildConversationID forms from
        // u1002 and u1001, showing u1001's name; latestMsg is a JSON string with the text under
        // textElem.content.
        val list = call<List<ConversationInfo>> { OpenIMInitializer.getAllConversationList(it) }.value!!
        val conv = list.single()
        assertEquals(OpenIMInitializer.buildConversationID("u1002", "u1001"), conv.conversationID)
        assertEquals(1, conv.unreadCount)
        assertEquals("小明", conv.showName)
        assertEquals("晚上一起吃饭", JSONObject(conv.latestMsg).getJSONObject("textElem").getString("content"))

        // markConversationRead takes no callback, so the test idles itself before reading the
        // conversation again and expecting unread count 0.
        OpenIMInitializer.markConversationRead(conv.conversationID)
        idle()
        assertEquals(0, call<ConversationInfo> { OpenIMInitializer.getConversation(it, 1, "u1001") }.value!!.unreadCount)
    }

    @Test
    fun messageToSomeoneWhoBlockedMeIsRefused() {
        // u1002 blacklists u1001 on the server before u1001 logs in; the send then fails with code
        // 1302 and no message.
        ImServer.addBlack("u1002", "u1001")
        login("u1001")

        val sent = call<Message> { OpenIMInitializer.sendMessage(text("在吗"), "u1002", null, it) }

        assertEquals(null, sent.value)
        assertEquals(1302, sent.code)
    }

    @Test
    fun messageFromAnotherUserUpdatesTheConversationList() {
        login("u1001")

        // Sent from u1002 on the server side; after one idle exactly one new conversation must
        // have reached the listener, with the literal id si_u1001_u1002, one unread and a total
        // unread of 1.
        ImServer.sendAs("u1002", "u1001", null, "你到了吗")
        idle()

        val conv = events.new.single()
        assertEquals("si_u1001_u1002", conv.conversationID)
        assertEquals("u1002", conv.userID)
        assertEquals(1, conv.unreadCount)
        assertEquals(1, events.totalUnread)
    }

    @Test
    fun revokedMessageBecomesARevokeNotification() {
        login("u1001")
        val sent = call<Message> { OpenIMInitializer.sendMessage(text("发错了"), "u1002", null, it) }.value!!
        val cid = OpenIMInitializer.buildConversationID("u1001", "u1002")

        // Revokes through the SDK's message manager directly; the history must then hold the same
        // clientMsgID as content type 2101 with u1001 as revokerID, and the last changed
        // conversation must carry it as latest message.
        call<String> { OpenIMClient.getInstance().messageManager.revokeMessage(it, cid, sent.clientMsgID) }

        val history = call<List<io.openim.android.sdk.models.AdvancedMessage>> {
            OpenIMInitializer.getAdvancedHistoryMessageList(it, cid, null, 20, 0)
        }.value!!.single().messageList
        val revoked = history.single { it.clientMsgID == sent.clientMsgID }
        assertEquals(2101, revoked.contentType)
        assertEquals("u1001", JSONObject(revoked.notificationElem.detail).getString("revokerID"))
        assertEquals(2101, JSONObject(events.changed.last().latestMsg).getInt("contentType"))
    }

    @Test
    fun createdGroupListsItsMembers() {
        login("u1001")
        val info = GroupInfo().apply { groupName = "周末爬山" }

        // u1001 creates the group with two invitees; members come back in the order u1001, u1002,
        // u1003, u1001 with roleLevel 100, and exactly one new conversation, sg_ followed by the
        // group id, is reported.
        val group = call<GroupInfo> { OpenIMInitializer.createGroup(listOf("u1002", "u1003"), emptyList(), info, "u1001", it) }.value!!
        val members = call<List<GroupMembersInfo>> { OpenIMInitializer.getGroupMemberList(it, group.groupID, 0, 0, 100) }.value!!

        assertEquals("周末爬山", group.groupName)
        assertEquals(listOf("u1001", "u1002", "u1003"), members.map { it.userID })
        assertEquals(100, members.first { it.userID == "u1001" }.roleLevel)
        assertEquals(true, call<Boolean> { OpenIMInitializer.isJoinGroup(group.groupID, it) }.value)
        assertEquals("sg_${group.groupID}", events.new.single().conversationID)
    }

    @Test
    fun acceptedFriendRequestMakesFriends() {
        login("u1001")
        // The request is made on the server from u1002 to u1001, and appears in u1001's received
        // list only after idling.
        ImServer.addFriend("u1002", "u1001", "我是小红")
        idle()

        val requests = call<List<FriendApplicationInfo>> { OpenIMInitializer.getRecvFriendApplicationList(it) }.value!!
        assertEquals("u1002", requests.single().fromUserID)
        assertEquals(0, requests.single().handleResult)
        // Before acceptance checkIsFriend fails with error code -1 instead of giving false; after
        // acceptance it gives true, the same request shows handleResult 1, and a single-chat
        // conversation appears.
        assertEquals(-1, call<Boolean> { OpenIMInitializer.checkIsFriend("u1002", it) }.code)

        call<String> { OpenIMInitializer.acceptFriendApplication("u1002", "同意", it) }

        assertEquals(true, call<Boolean> { OpenIMInitializer.checkIsFriend("u1002", it) }.value)
        assertEquals(1, call<List<FriendApplicationInfo>> { OpenIMInitializer.getRecvFriendApplicationList(it) }.value!!.single().handleResult)
        assertEquals("si_u1001_u1002", events.new.single().conversationID)
    }
}
