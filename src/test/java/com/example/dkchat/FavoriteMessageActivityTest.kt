/*
 * Tests the favorites screen against the backend. setUp starts a fresh backend account, logs it
 * in, saves its token and registers an IM peer whose messages get favorited. favorite stores a
 * peer message as JSON through the API, exactly as the screen later reads it. Tests open the
 * activity, poll with waitFor until the list or a toast matches, then read the server's remaining
 * favorites with serverTexts. Deletes made directly through the API simulate another client, so
 * the screen's list goes stale against the server.
 */
package com.example.dkchat

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.model.UserInfo
import com.example.dkchat.network.DeleteFavoriteReq
import com.example.dkchat.network.FavoriteMessageReq
import com.example.dkchat.network.LoginReq
import androidx.lifecycle.lifecycleScope
import com.example.dkchat.ui.favorite.DeleteFavoritesJob
import com.example.dkchat.ui.favorite.FavoriteMessageActivity
import com.example.dkchat.utils.Hash
import com.example.dkchat.utils.UserManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.backend.BackendServer
import server.im.ImServer

/** The favorites screen: the server's list, delete one from its menu, multi-delete. */
@RunWith(RobolectricTestRunner::class)
class FavoriteMessageActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var me: String
    private val peer = "u_peer"

    @Before
    fun setUp() {
        BackendServer.start()
        // reset after start clears data from earlier tests, so each test starts with no favorites.
        BackendServer.reset()
        me = BackendServer.createAccount("13800000009", "secret1", "小明")
        // Logs in through the API with the MD5 of the password; the token saved next comes from
        // this login's data map.
        val login = runBlocking { RetrofitClient.api.accountLogin(LoginReq(me, Hash.md5("secret1"), 2, "1.3.5")) }.body()!!.data!!
        UserManager.saveUserInfo(app, UserInfo(account = me, token = login["token"] as String))
        // Registering the peer as 小红 gives favorited messages the sender name the rows show.
        ImServer.registerUser(peer, "小红")
    }

    /** Favorites a message from the peer as ChatActivity's "收藏" does. */
    private fun favorite(text: String) {
        val message = ImServer.sendAs(peer, me, null, text)
        // The favorite is the Gson JSON of the IM Message, sent synchronously so it exists before
        // the screen loads.
        RetrofitClient.api.addFavoriteMessage(FavoriteMessageReq(Gson().toJson(message))).execute()
    }

    /**
     * Each favorite's message field is parsed back into an IM Message to get its text; a null
     * favorites list reads as empty.
     */
    private fun serverTexts() = runBlocking { RetrofitClient.api.getFavoriteList() }.body()!!.data!!.favorites.orEmpty()
        .map { Gson().fromJson(it.message, io.openim.android.sdk.models.Message::class.java).textElem.content }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // Idles and checks up to 200 times with 20 ms sleeps, about 4 s, before failing with the
        // given name.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    private fun rows(a: FavoriteMessageActivity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // RecyclerView binds rows only when laid out; the 20000 pixel height fits every row these
        // tests create.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun shown(a: FavoriteMessageActivity) = rows(a).map { it.findViewById<TextView>(R.id.tvMessage).text.toString() }

    /**
     * Matches the whole message text exactly, unlike a contains search.
     */
    private fun row(a: FavoriteMessageActivity, text: String) = rows(a).first { it.findViewById<TextView>(R.id.tvMessage).text.toString() == text }

    private fun open(): FavoriteMessageActivity =
        Robolectric.buildActivity(FavoriteMessageActivity::class.java).setup().get()

    /**
     * Clicks the positive button of the latest AlertDialog, which is the delete confirmation.
     */
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    @Test
    fun favoritedMessageIsListedAndDeletingItEndsItOnScreenAndServer() {
        favorite("值得收藏")
        val a = open()
        waitFor("listed") { shown(a) == listOf("值得收藏") }
        assertEquals("小红", row(a, "值得收藏").findViewById<TextView>(R.id.tvSenderName).text.toString())

        row(a, "值得收藏").findViewById<View>(R.id.btnActions).performClick()
        val menu = shadowOf(app).latestPopupWindow.contentView
        // Collects the leaf TextViews of the popup menu; the click then goes to the parent of the
        // 删除 label, which is the menu item.
        fun labels(v: View): List<TextView> = if (v is ViewGroup) (0 until v.childCount).flatMap { labels(v.getChildAt(it)) } else listOfNotNull(v as? TextView)
        (labels(menu).first { it.text == "删除" }.parent as View).performClick()
        confirm()

        // Waits for both the empty list and the toast, since they may arrive in either order.
        waitFor("deleted") { shown(a).isEmpty() && ShadowToast.getTextOfLatestToast() == "已删除收藏消息" }
        assertEquals(emptyList<String>(), serverTexts())
    }

    @Test
    fun multiDeleteCountsOnlyWhatTheServerDeleted() {
        favorite("第一条")
        favorite("第二条")
        favorite("第三条")
        val a = open()
        waitFor("listed") { shown(a).size == 3 }

        a.findViewById<View>(R.id.btnMultiSelect).performClick()
        row(a, "第一条").performClick()
        row(a, "第二条").performClick()
        // "第二条" goes from the server elsewhere before the screen catches up
        val gone = runBlocking { RetrofitClient.api.getFavoriteList() }.body()!!.data!!.favorites!!.first { it.message!!.contains("第二条") }
        runBlocking { RetrofitClient.api.deleteFavoriteMessage(DeleteFavoriteReq(gone.id!!)) }
        a.findViewById<View>(R.id.btnBatchDelete).performClick()
        confirm()

        // Only 第一条 was still on the server, so the toast counts one deletion, not the two
        // selected.
        waitFor("batch deleted") { ShadowToast.getTextOfLatestToast() == "已删除1条收藏消息" }
        assertEquals(listOf("第三条"), shown(a))
        assertEquals(listOf("第三条"), serverTexts())
    }

    @Test
    fun aDeleteTheServerRefusesKeepsTheItemsAndReportsTheFailure() {
        favorite("第一条")
        favorite("第二条")
        val a = open()
        waitFor("listed") { shown(a).size == 2 }
        // The items are copied before the direct delete so the job gets both, including the one
        // already gone.
        val items = a.adapter.favoriteList.toList()
        // The first goes from the server elsewhere, so deleting it again is refused
        runBlocking { RetrofitClient.api.deleteFavoriteMessage(DeleteFavoriteReq(items[0].id!!)) }
        // Runs the delete job directly on the IO dispatcher, bypassing the menu and dialog.
        a.lifecycleScope.launch(Dispatchers.IO) { DeleteFavoritesJob(items, a.adapter, a).deleteAll() }

        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "删除失败，请重试" }
        // After a refusal both rows stay on screen, including the one the server still holds.
        assertEquals(2, shown(a).size)
    }
}
