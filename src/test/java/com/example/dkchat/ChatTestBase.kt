/*
 * Shared setup and helpers for the chat screen tests. Before each test, the backend is started and
 * reset, and any earlier IM login is ended. A fresh account is then logged in over the app's API,
 * its tokens are saved through UserManager, and the IM SDK is initialised and logged in before the
 * peer is registered. Tests open ChatActivity through open(), which keeps the controller for
 * lifecycle steps. They read the screen through shown(), rowOf() and menu(), and poll with
 * waitFor() for work that ends off the main thread.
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

/** A logged-in user and a peer on the IM stand-in, and the chat screen between them: what the chat tests share. */
abstract class ChatTestBase {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected lateinit var me: String
    protected val peer = "u_peer"

    @Before
    fun setUp() {
        BackendServer.start()
        // Ends a login left from an earlier test and drains its callbacks before the backend and
        // the init state are reset.
        if (OpenIMInitializer.isLoggedIn()) {
            OpenIMInitializer.logout(null)
            idle()
        }
        BackendServer.reset()
        OpenIMInitializer.resetInitState()
        me = BackendServer.createAccount("13800000009", "secret1", "小明")
        // The password goes through Hash.md5 before sending. The response data is read as a map,
        // and its imToken and token feed the saved session and the IM login. A missing body or
        // data throws a NullPointerException.
        val login = runBlocking { RetrofitClient.api.accountLogin(LoginReq(me, Hash.md5("secret1"), 2, "1.3.5")) }.body()!!.data!!
        val imToken = login["imToken"] as String
        UserManager.saveUserInfo(app, UserInfo(account = me, imToken = imToken, token = login["token"] as String))
        OpenIMInitializer.init(app)
        OpenIMInitializer.login(me, imToken)
        idle()
        ImServer.registerUser(peer, "小红")
    }

    protected fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Polls up to 200 times, draining the main looper before each check and sleeping 20 ms after
     * each miss. That gives about 4 seconds plus idling time before an AssertionError names what
     * was awaited.
     */
    protected fun waitFor(what: String, cond: () -> Boolean) {
        repeat(200) {
            idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    protected fun befriend() {
        ImServer.addFriend(peer, me, "你好")
        ImServer.acceptFriendRequestAs(me, peer)
    }

    protected lateinit var controller: ActivityController<ChatActivity>

    protected val singleId get() = OpenIMInitializer.buildConversationID(me, peer)

    protected fun open(vararg extras: Pair<String, Any>): ChatActivity {
        idle()
        val intent = Intent(app, ChatActivity::class.java)
        // Int values are put as Int extras and all others as strings via toString(). So
        // conversation_type is read with getIntExtra, while ids and titles stay strings.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        controller = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        idle()
        return controller.get()
    }

    protected fun openSingle() = open("conversation_id" to singleId, "conversation_title" to "小红", "conversation_type" to 1)

    /** Texts of the rows the message list shows. */
    protected fun shown(a: ChatActivity): List<String> {
        val rv = a.recyclerView
        // A 20000-pixel-tall layout lets RecyclerView create many rows at once, so shown() sees
        // more than one screen's worth. Only rows that fit are read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        // Walks each row depth-first and skips any view that is not VISIBLE, along with its
        // children. It collects every TextView's text, so one row can give several strings.
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        return (0 until rv.childCount).flatMap { texts(rv.getChildAt(it)) }
    }

    protected fun rowOf(a: ChatActivity, text: String): View {
        shown(a)
        val rv = a.recyclerView
        // first() throws NoSuchElementException when no laid-out row's tvMessage text equals the
        // given text exactly.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { row -> row.findViewById<TextView>(R.id.tvMessage)?.text?.toString() == text }
    }

    protected fun menu(a: ChatActivity, text: String, item: String) {
        rowOf(a, text).findViewById<View>(R.id.tvMessage).performLongClick()
        // The long click must have set messagePopupWindow. Its content view's children are cast to
        // TextView, and the first whose text equals item is clicked.
        val items = a.messagePopupWindow!!.contentView as ViewGroup
        (0 until items.childCount).map { items.getChildAt(it) as TextView }.first { it.text == item }.performClick()
        idle()
    }

    protected fun send(a: ChatActivity, text: String) {
        a.binding.editTextMessage.setText(text)
        a.binding.buttonSend.performClick()
        waitFor("sent $text") { text in shown(a) }
    }

    /**
     * Reads up to 100 entries of the owner's history in that conversation and keeps the message
     * list from the pair's first element.
     */
    protected fun history(owner: String, cid: String): List<Message> = ImServer.history(owner, cid, null, 100).first
}
