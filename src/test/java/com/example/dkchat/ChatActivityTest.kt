package com.example.dkchat

import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.UserInfo
import com.example.dkchat.network.LoginReq
import com.example.dkchat.utils.Hash
import com.example.dkchat.utils.UserManager
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import server.backend.BackendServer
import server.im.ImServer

/** The chat screen's jobs, with a logged-in account, the IM stub and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var me: String
    private val peer = "u_peer"

    @Before
    fun setUp() {
        BackendServer.start()
        if (OpenIMInitializer.isLoggedIn()) {
            OpenIMInitializer.logout(null)
            idle()
        }
        BackendServer.reset()
        OpenIMInitializer.resetInitState()
        me = BackendServer.createAccount("13800000009", "secret1", "小明")
        val login = runBlocking { RetrofitClient.api.accountLogin(LoginReq(me, Hash.md5("secret1"), 2, "1.3.5")) }.body()!!.data!!
        val imToken = login["imToken"] as String
        UserManager.saveUserInfo(app, UserInfo(account = me, imToken = imToken, token = login["token"] as String))
        OpenIMInitializer.init(app)
        OpenIMInitializer.login(me, imToken)
        idle()
        ImServer.registerUser(peer, "小红")
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(200) {
            idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    private fun befriend() {
        ImServer.addFriend(peer, me, "你好")
        ImServer.acceptFriendRequestAs(me, peer)
    }

    private lateinit var controller: ActivityController<ChatActivity>

    private val singleId get() = OpenIMInitializer.buildConversationID(me, peer)

    private fun open(vararg extras: Pair<String, Any>): ChatActivity {
        idle()
        val intent = Intent(app, ChatActivity::class.java)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        controller = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        idle()
        return controller.get()
    }

    private fun openSingle() = open("conversation_id" to singleId, "conversation_title" to "小红", "conversation_type" to 1)

    /** Texts of the rows the message list shows. */
    private fun shown(a: ChatActivity): List<String> {
        val rv = a.recyclerView
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        return (0 until rv.childCount).flatMap { texts(rv.getChildAt(it)) }
    }

    private fun rowOf(a: ChatActivity, text: String): View {
        shown(a)
        val rv = a.recyclerView
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { row -> row.findViewById<TextView>(R.id.tvMessage)?.text?.toString() == text }
    }

    private fun menu(a: ChatActivity, text: String, item: String) {
        rowOf(a, text).findViewById<View>(R.id.tvMessage).performLongClick()
        val items = a.messagePopupWindow!!.contentView as ViewGroup
        (0 until items.childCount).map { items.getChildAt(it) as TextView }.first { it.text == item }.performClick()
        idle()
    }

    private fun send(a: ChatActivity, text: String) {
        a.binding.editTextMessage.setText(text)
        a.binding.buttonSend.performClick()
        waitFor("sent $text") { text in shown(a) }
    }

    private fun history(owner: String, cid: String): List<Message> = ImServer.history(owner, cid, null, 100).first

    @Test
    fun openingASingleChatShowsTitleAndHistory() {
        befriend()
        ImServer.sendAs(peer, me, null, "第一条")
        ImServer.sendAs(peer, me, null, "第二条")
        val a = openSingle()
        assertEquals("小红", a.binding.tvTitle.text.toString())
        assertEquals(listOf("第一条", "第二条"), shown(a).filter { it.startsWith("第") })
        assertEquals(View.GONE, a.announcementBanner.visibility)
    }

    @Test
    fun sentTextAppearsOnceAndReachesThePeer() {
        befriend()
        val a = openSingle()
        send(a, "晚上一起吃饭")
        assertEquals(1, shown(a).count { it == "晚上一起吃饭" })
        assertEquals("晚上一起吃饭", history(peer, singleId).last().textElem.content)
        assertEquals("", a.binding.editTextMessage.text.toString())
    }

    @Test
    fun aMessageFromThePeerAppearsLive() {
        befriend()
        val a = openSingle()
        ImServer.sendAs(peer, me, null, "在吗")
        waitFor("live message") { "在吗" in shown(a) }
    }

    @Test
    fun revokingShowsTheRevokeLineAndReEditPutsTheTextBack() {
        befriend()
        val a = openSingle()
        send(a, "发错了")
        menu(a, "发错了", "撤回")
        waitFor("revoke line") { shown(a).any { it.startsWith("你撤回了消息") } }
        assertEquals(2101, history(peer, singleId).last().contentType)
        val line = (0 until a.recyclerView.childCount).map { a.recyclerView.getChildAt(it) }.filterIsInstance<TextView>().first { it.text.startsWith("你撤回了消息") }
        val span = (line.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        span.onClick(line)
        assertEquals("发错了", a.binding.editTextMessage.text.toString())
    }

    @Test
    fun deletingRemovesTheMessageHereAndFromMyHistory() {
        befriend()
        ImServer.sendAs(peer, me, null, "广告消息")
        val a = openSingle()
        menu(a, "广告消息", "删除")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("deleted") { "广告消息" !in shown(a) }
        assertTrue(history(me, singleId).none { it.textElem?.content == "广告消息" })
        assertTrue(history(peer, singleId).any { it.textElem?.content == "广告消息" })
    }

    @Test
    fun translatingShowsTheBackendTranslationUnderTheBubble() {
        befriend()
        ImServer.sendAs(peer, me, null, "good morning")
        val a = openSingle()
        menu(a, "good morning", "翻译")
        waitFor("translation") { "[zh] good morning" in shown(a) }
    }

    @Test
    fun quotingSendsAReplyThatCarriesTheQuotedMessage() {
        befriend()
        val original = ImServer.sendAs(peer, me, null, "明天几点")
        val a = openSingle()
        menu(a, "明天几点", "引用")
        assertEquals(View.VISIBLE, a.binding.quoteView.root.visibility)
        send(a, "十点")
        val reply = history(peer, singleId).last()
        assertEquals(114, reply.contentType)
        assertEquals(original.clientMsgID, reply.quoteElem.quoteMessage.clientMsgID)
        assertEquals(View.GONE, a.binding.quoteView.root.visibility)
    }

    @Test
    fun aGroupOpenedByItsRawIdSendsToTheGroupAndAtMentionsPickedMembers() {
        val gid = ImServer.createGroup(me, listOf(peer), emptyList(), GroupInfo().apply { groupName = "周末群" }).groupID
        val a = open("conversation_id" to gid, "conversation_title" to "周末群", "conversation_type" to 3, "group_id" to gid)
        assertEquals("sg_$gid", a.intent.getStringExtra("conversation_id"))
        assertEquals("周末群", a.binding.tvTitle.text.toString())
        a.binding.editTextMessage.setText("@")
        a.binding.editTextMessage.setSelection(1)
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        val members = sheet.findViewById<RecyclerView>(R.id.recyclerMembers)
        waitFor("members") { members.adapter!!.itemCount == 1 }
        members.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        members.layout(0, 0, 1080, 2000)
        members.getChildAt(0).performClick()
        sheet.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("@小红 ", a.binding.editTextMessage.text.toString())
        a.binding.editTextMessage.append("开会")
        a.binding.buttonSend.performClick()
        waitFor("at message") { "@小红 开会" in shown(a) }
        val sent = history(peer, "sg_$gid").last()
        assertEquals(106, sent.contentType)
        assertEquals(listOf(peer), sent.atTextElem.atUserList)
    }

    @Test
    fun aNonFriendGetsTheBannerAndLocateMessagePagesBackToIt() {
        val first = ImServer.sendAs(peer, me, null, "很久以前")
        repeat(25) { ImServer.sendAs(peer, me, null, "消息$it") }
        val a = open("conversation_id" to singleId, "locate_message_id" to first.clientMsgID)
        waitFor("paged to the located message") { a.findMessagePosition(first.clientMsgID) == 0 }
        assertEquals(26, a.messageAdapter.itemCount)
        assertEquals("消息24", a.messageAdapter.messages.last().textElem.content)
        assertEquals("对方不是你的好友", a.announcementBanner.text.toString())
        assertEquals(View.VISIBLE, a.announcementBanner.visibility)

        // my friend request, accepted by the peer, reaches the friendship listener and lifts the banner
        ImServer.addFriend(me, peer, "加个好友")
        ImServer.acceptFriendRequestAs(peer, me)
        waitFor("banner hidden on acceptance") { a.announcementBanner.visibility != View.VISIBLE }
    }

    @Test
    fun leavingSavesTheDraftAndMarksTheConversationRead() {
        befriend()
        ImServer.sendAs(peer, me, null, "未读")
        val a = openSingle()
        a.binding.editTextMessage.setText("写了一半")
        controller.pause()
        waitFor("draft saved") { ImServer.conversation(me, peer, 1).draftText == "写了一半" }
        assertEquals(0, ImServer.conversation(me, peer, 1).unreadCount)
        assertFalse(a.isFinishing)
    }

    @Test
    fun favoritingStoresTheMessageOnTheBackend() {
        befriend()
        ImServer.sendAs(peer, me, null, "值得收藏")
        val a = openSingle()
        menu(a, "值得收藏", "收藏")
        waitFor("favorite") {
            runBlocking { RetrofitClient.api.getFavoriteList() }.body()?.data?.favorites.orEmpty().any { it.message.orEmpty().contains("值得收藏") }
        }
    }
}
