/*
 * Exercises ChatActivity's message jobs on ChatTestBase's logged-in account and peer. These are
 * opening, sending, live receipt, revoke and re-edit, delete, translate, quote, group @-mentions,
 * paging to a located message, leaving with a draft, and favoriting. Each test first builds the IM
 * server state, then opens the screen and drives it through its views or its message menu. It then
 * checks both what the list shows and what the IM server or backend stores. Work that finishes off
 * the main thread is awaited with waitFor instead of being asserted at once.
 */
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
class ChatActivityTest : ChatTestBase() {
    @Test
    fun openingASingleChatShowsTitleAndHistory() {
        befriend()
        ImServer.sendAs(peer, me, null, "第一条")
        ImServer.sendAs(peer, me, null, "第二条")
        val a = openSingle()
        assertEquals("小红", a.binding.tvTitle.text.toString())
        // shown() returns every visible text of each row, not only message bodies, so only texts
        // with the shared prefix are compared.
        assertEquals(listOf("第一条", "第二条"), shown(a).filter { it.startsWith("第") })
        assertEquals(View.GONE, a.announcementBanner.visibility)
    }

    @Test
    fun sentTextAppearsOnceAndReachesThePeer() {
        befriend()
        val a = openSingle()
        send(a, "晚上一起吃饭")
        assertEquals(1, shown(a).count { it == "晚上一起吃饭" })
        // The text is checked in the peer's history, not mine, so it must have gone through the
        // server to the other side.
        assertEquals("晚上一起吃饭", history(peer, singleId).last().textElem.content)
        assertEquals("", a.binding.editTextMessage.text.toString())
    }

    @Test
    fun aMessageFromThePeerAppearsLive() {
        befriend()
        val a = openSingle()
        ImServer.sendAs(peer, me, null, "在吗")
        // The message arrives through the IM server, not through the screen, so it has to reach
        // the open screen by its listener; hence the poll.
        waitFor("live message") { "在吗" in shown(a) }
    }

    @Test
    fun revokingShowsTheRevokeLineAndReEditPutsTheTextBack() {
        befriend()
        val a = openSingle()
        send(a, "发错了")
        menu(a, "发错了", "撤回")
        waitFor("revoke line") { shown(a).any { it.startsWith("你撤回了消息") } }
        // After the revoke, the peer's last history entry is expected with content type 2101.
        assertEquals(2101, history(peer, singleId).last().contentType)
        // Takes the laid-out row that is itself a TextView starting with the revoke notice, then
        // its only ClickableSpan. single() fails if the notice carries none or more than one.
        val line = (0 until a.recyclerView.childCount).map { a.recyclerView.getChildAt(it) }.filterIsInstance<TextView>().first { it.text.startsWith("你撤回了消息") }
        val span = (line.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        // Calling onClick directly acts as the tap on the re-edit link.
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
        // The backend's translation is expected to show as the original text with a [zh] prefix,
        // as its own text in the row.
        waitFor("translation") { "[zh] good morning" in shown(a) }
    }

    @Test
    fun quotingSendsAReplyThatCarriesTheQuotedMessage() {
        befriend()
        val original = ImServer.sendAs(peer, me, null, "明天几点")
        val a = openSingle()
        menu(a, "明天几点", "引用")
        // Choosing the quote item shows the quote bar. It is expected hidden again once the reply
        // is sent.
        assertEquals(View.VISIBLE, a.binding.quoteView.root.visibility)
        send(a, "十点")
        val reply = history(peer, singleId).last()
        // The reply is expected with content type 114, and its quote element must carry the
        // original's clientMsgID.
        assertEquals(114, reply.contentType)
        assertEquals(original.clientMsgID, reply.quoteElem.quoteMessage.clientMsgID)
        assertEquals(View.GONE, a.binding.quoteView.root.visibility)
    }

    @Test
    fun aGroupOpenedByItsRawIdSendsToTheGroupAndAtMentionsPickedMembers() {
        val gid = ImServer.createGroup(me, listOf(peer), emptyList(), GroupInfo().apply { groupName = "周末群" }).groupID
        // The group is opened by its raw groupID with type 3. The next assertion expects the
        // screen to rewrite conversation_id in its intent to the sg_ form.
        val a = open("conversation_id" to gid, "conversation_title" to "周末群", "conversation_type" to 3, "group_id" to gid)
        assertEquals("sg_$gid", a.intent.getStringExtra("conversation_id"))
        assertEquals("周末群", a.binding.tvTitle.text.toString())
        // Typing @ with the cursor right after it is expected to open the member picker as the
        // latest dialog. The idle lets it show.
        a.binding.editTextMessage.setText("@")
        a.binding.editTextMessage.setSelection(1)
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        val members = sheet.findViewById<RecyclerView>(R.id.recyclerMembers)
        // Members load off the main thread, and exactly one row is expected.
        waitFor("members") { members.adapter!!.itemCount == 1 }
        // Laid out explicitly so the member row exists and can be clicked.
        members.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        members.layout(0, 0, 1080, 2000)
        members.getChildAt(0).performClick()
        sheet.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("@小红 ", a.binding.editTextMessage.text.toString())
        a.binding.editTextMessage.append("开会")
        a.binding.buttonSend.performClick()
        waitFor("at message") { "@小红 开会" in shown(a) }
        val sent = history(peer, "sg_$gid").last()
        // The sent message is expected with content type 106, carrying the picked peer in its
        // at-user list.
        assertEquals(106, sent.contentType)
        assertEquals(listOf(peer), sent.atTextElem.atUserList)
    }

    @Test
    fun aNonFriendGetsTheBannerAndLocateMessagePagesBackToIt() {
        val first = ImServer.sendAs(peer, me, null, "很久以前")
        // The first message is followed by 25 more, so the screen has to page back to reach it.
        // Once it sits at position 0, 26 rows are expected, the last being the 25th later message.
        repeat(25) { ImServer.sendAs(peer, me, null, "消息$it") }
        val a = open("conversation_id" to singleId, "locate_message_id" to first.clientMsgID)
        waitFor("paged to the located message") { a.findMessagePosition(first.clientMsgID) == 0 }
        assertEquals(26, a.messageAdapter.itemCount)
        assertEquals("消息24", a.messageAdapter.messages.last().textElem.content)
        // With no friendship between the two, the banner shows the not-a-friend notice.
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
        // Only pause is driven, not finish. The draft and the read mark must be stored by then,
        // and the activity must not be finishing.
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
            // Reads the backend's favorite list through the app's own API, treating a missing
            // body, data or list as empty.
            runBlocking { RetrofitClient.api.getFavoriteList() }.body()?.data?.favorites.orEmpty().any { it.message.orEmpty().contains("值得收藏") }
        }
        // The response reaches the screen before the next test starts.
        waitFor("reported") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "收藏成功" }
    }
}
