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
import android.graphics.Bitmap
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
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

/** The chat screen's media and extras: pictures, stickers, emoji panel, calls. */
@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {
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

    private fun agree(type: String, feature: String?) =
        app.getSharedPreferences("permission_purpose_dialog_prefs", 0).edit().putBoolean(if (feature == null) "agreed_$type" else "agreed_${type}_$feature", true).commit()

    @Test
    fun aPictureIsShownAtOnceThenSentAsAnImageMessage() {
        befriend()
        val file = File(app.cacheDir, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val a = openSingle()
        a.sendImage(file.absolutePath)
        assertEquals(102, a.messageAdapter.messages.last().contentType)
        waitFor("image sent") { history(peer, singleId).lastOrNull()?.contentType == 102 }
        val sent = history(peer, singleId).last()
        assertEquals(40, sent.pictureElem.sourcePicture.width)
        waitFor("row re-keyed") { a.messageAdapter.messages.last().clientMsgID == sent.clientMsgID && a.messageAdapter.messages.last().status == 2 }
        assertEquals(1, a.messageAdapter.messages.count { it.contentType == 102 })
    }

    @Test
    fun aCustomStickerFromTheEmojiPanelIsSentAsAFaceMessage() {
        befriend()
        runBlocking { RetrofitClient.api.addCustomEmojiByUrl("https://img.example/cat.gif".toRequestBody("text/plain".toMediaTypeOrNull())) }
        val a = openSingle()
        a.binding.buttonEmoji.performClick()
        assertEquals(View.VISIBLE, a.binding.emojiPanel.root.visibility)
        a.binding.emojiPanel.tabCustomEmoji.performClick()
        val grid = a.binding.emojiPanel.customEmojiRecyclerView
        waitFor("stickers loaded") { grid.adapter!!.itemCount == 2 }
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 800)
        grid.getChildAt(1).performClick()
        waitFor("sticker sent") { history(peer, singleId).lastOrNull()?.contentType == 115 }
        assertEquals("https://img.example/cat.gif", history(peer, singleId).last().faceElem.data)
        waitFor("sticker shown") { a.messageAdapter.messages.last().contentType == 115 }
    }

    @Test
    fun aVideoCallFromASingleChatIsPlacedAndReportedToTheBackend() {
        val peerAccount = BackendServer.createAccount("13800000010", "secret2", "小刚")
        ImServer.addFriend(peerAccount, me, "你好")
        ImServer.acceptFriendRequestAs(me, peerAccount)
        agree("MICROPHONE", null)
        TUICallKitExample().initAndLogin(app)
        waitFor("TUI login") { com.tencent.qcloud.tuicore.TUILogin.isUserLogined() }
        val a = open("conversation_id" to OpenIMInitializer.buildConversationID(me, peerAccount), "conversation_type" to 1)
        a.binding.layoutVideoCall.performClick()
        waitFor("call request") { BackendServer.db.callRequests.any { it["receiverId"] == peerAccount && it["callType"] == "video" } }
    }

    @Test
    fun voiceToTextShowsTheBackendTextUnderTheVoiceAndMarksItPlayed() {
        befriend()
        val audio = File(app.cacheDir, "voice.m4a").apply { writeBytes(ByteArray(1234)) }
        val voice = ImServer.send(peer, Message().apply {
            clientMsgID = "voice1"; contentType = 103
            soundElem = io.openim.android.sdk.models.SoundElem().apply { sourceUrl = android.net.Uri.fromFile(audio).toString(); duration = 3 }
        }, me, null)
        val a = openSingle()
        shown(a)
        val row = (0 until a.recyclerView.childCount).map { a.recyclerView.getChildAt(it) }.first { it.findViewById<View>(R.id.audioContainer)?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.audioUnreadDot).visibility)
        row.findViewById<View>(R.id.audioContainer).performLongClick()
        val items = a.messagePopupWindow!!.contentView as ViewGroup
        (0 until items.childCount).map { items.getChildAt(it) as TextView }.first { it.text == "转文字" }.performClick()
        waitFor("voice text") { "语音内容（1234 字节）" in shown(a) }
        assertTrue(app.getSharedPreferences("voice_played_store", 0).getBoolean("$singleId|${voice.clientMsgID}", false))
        assertEquals(View.GONE, (0 until a.recyclerView.childCount).map { a.recyclerView.getChildAt(it) }
            .first { it.findViewById<View>(R.id.audioContainer)?.visibility == View.VISIBLE }.findViewById<View>(R.id.audioUnreadDot).visibility)
    }
}
