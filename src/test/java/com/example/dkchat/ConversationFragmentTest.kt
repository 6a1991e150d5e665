/*
 * Tests ConversationFragment added to a plain AppCompatActivity, for an account logged in through
 * logInFreshAccount. Setup has three peers write to me through the IM server, with short sleeps so
 * their send times differ, and pins one chat. It then adds the fragment and lets settle() drain
 * the workers and the main looper. Each test acts on the list, its menus, search, filters or the
 * main screen, and reads rows back as name:unread strings. Where a change should reach the server,
 * it also checks the server's conversations.
 */
package com.example.dkchat

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.dkchat.cache.SessionDataCache
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.UserInfo
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.UserManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.openim.android.sdk.models.ConversationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import server.backend.BackendServer
import server.backend.befriend
import server.im.ImServer
import java.util.concurrent.TimeUnit

/**
 * The conversation tab hosted in an activity, with a logged-in user whose peers write through the IM server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var me: String
    private lateinit var ming: String
    private lateinit var hong: String
    private lateinit var gang: String
    private lateinit var activity: AppCompatActivity

    @Before
    fun loggedInUserWithThreeChats() {
        me = logInFreshAccount(app, "13800000001", "我")
        // Work manager is set up for tests first. The session cache, hidden conversations and last
        // selected id are then cleared so nothing carries over between tests.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        SessionDataCache.clearAllCache()
        FriendUtils.clearHiddenConversations()
        ConversationEvents.lastSelectedConversationID = null
        ming = BackendServer.createAccount("13800000002", "secret1", "阿明")
        hong = BackendServer.createAccount("13800000003", "secret1", "小红")
        gang = BackendServer.createAccount("13800000004", "secret1", "小刚")

        ImServer.sendAs(ming, me, null, "早")
        // The sleeps give ming, hong and gang increasing send times, so newest first is gang,
        // hong, ming. gang's two messages make its unread count 2.
        Thread.sleep(5)
        ImServer.sendAs(hong, me, null, "在吗")
        Thread.sleep(5)
        ImServer.sendAs(gang, me, null, "hi")
        ImServer.sendAs(gang, me, null, "晚上吃饭")
        // Pinning ming's chat puts it on top although it is the oldest, which gives the expected
        // order ming, gang, hong.
        OpenIMInitializer.setConversationPinned(cid(ming), true, 1, ming, null)
        idle()

        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = ConversationFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        settle()
    }

    private fun cid(peer: String) = ImServer.singleConversationID(me, peer)

    private fun idle() = ShadowLooper.idleMainLooper()

    /** Lets the adapter's worker, the IO dispatcher, animations and layout passes finish. */
    private fun settle() = repeat(15) {
        Thread.sleep(20)
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }

    private val list get() = activity.findViewById<RecyclerView>(R.id.rvConversations)

    private fun rows(): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * A hidden TextView reads as empty, so a row with no unread badge shows as its name followed
     * by a bare colon.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /** name:unread of each row, top to bottom. */
    private fun shown() = rows().map { "${it.text(R.id.tvName)}:${it.text(R.id.tvUnread)}" }

    private fun row(name: String) = rows().first { it.text(R.id.tvName) == name }

    @Test
    fun showsTheChatsPinnedFirstThenNewestWithTheirUnreadCountsAndPreview() {
        assertEquals(listOf("阿明:1", "小刚:2", "小红:1"), shown())
        assertEquals("晚上吃饭", row("小刚").text(R.id.tvPreview))
        assertEquals("我", activity.findViewById<TextView>(R.id.tvNickname).text.toString())
    }

    @Test
    fun theMainScreenOpensOnThisTabWithTheTotalUnreadOnItsBadge() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()

        val rows = main.findViewById<RecyclerView>(R.id.rvConversations)
        assertTrue(rows.isShown)
        assertEquals(3, rows.adapter!!.itemCount)
        // The tab badge is expected to hold the sum of the unread counts: 1 + 2 + 1 = 4.
        assertEquals(4, main.findViewById<BottomNavigationView>(R.id.bottom_navigation).getBadge(R.id.navigation_conversation)?.number)
    }

    @Test
    fun aNewMessageMovesItsChatUpAndBumpsItsCount() {
        ImServer.sendAs(hong, me, null, "人呢")
        settle()

        // hong's new message makes it the newest unpinned chat and raises its count to 2. The
        // pinned ming stays on top.
        assertEquals(listOf("阿明:1", "小红:2", "小刚:2"), shown())
        assertEquals("人呢", row("小红").text(R.id.tvPreview))
    }

    @Test
    fun aChangeArrivingWhileTheFirstFetchIsAppliedKeepsEveryRow() {
        // Empties both caches so the new fragment has to fetch its list fresh.
        SessionDataCache.clearAllCache()
        FriendUtils.updateConversationsCache(emptyList())
        val fresh = ConversationFragment()
        // hong's chat with unread set to 0 is the change that gets delivered in the middle of the
        // fetch.
        val hongChat = ImServer.conversations(me).first { it.conversationID == cid(hong) }.apply { unreadCount = 0 }
        // The fetch hands its list to the adapter, then reports the total unread: a change to one chat comes in between.
        ConversationEvents.addListener(object : ConversationEvents.Listener {
            override fun onNewConversations(list: List<ConversationInfo>) {}
            override fun onConversationsChanged(list: List<ConversationInfo>, changeType: ConversationEvents.ChangeType) {}
            override fun onSyncStart() {}
            override fun onSyncFinish() {}
            // The listener removes itself on the first total-unread report, so the change is
            // applied only once. All three rows must then remain, with hong showing no count.
            override fun onTotalUnreadChanged(count: Int) {
                ConversationEvents.removeListener(this)
                updateConversationUi(fresh, ConversationEvents.ChangeType.CONVERSATION_CHANGED, "", listOf(hongChat), listOf(hongChat))
            }
        })
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fresh).commitNow()
        settle()

        assertEquals(listOf("阿明:1", "小刚:2", "小红:"), shown())
    }

    @Test
    fun deletingAChatFromItsMenuRemovesItHereAndOnTheServer() {
        row("小刚").performLongClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks item 0 of the long-click menu, passing the list view itself when no child view is
        // laid out. That item is expected to delete the chat.
        menu.listView.performItemClick(menu.listView.getChildAt(0) ?: menu.listView, 0, 0)
        settle()

        assertEquals(listOf("阿明:1", "小红:1"), shown())
        assertFalse(ImServer.conversations(me).any { it.conversationID == cid(gang) })
    }

    @Test
    fun aChatWhoseDeleteIsConfirmedAfterTheScreenWasLeftIsGoneFromTheLocalList() {
        val screen = activity.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
        // The callback is bound to the live fragment, which is removed before the delete runs, so
        // the result arrives with no screen. The local database must still drop the chat.
        val callback = DeleteAndClearChatCallback(screen, cid(gang))
        activity.supportFragmentManager.beginTransaction().remove(screen).commitNow()
        OpenIMInitializer.deleteConversationAndDeleteAllMsg(cid(gang), callback)
        settle()

        assertFalse(FriendUtils.getConversationsFromDatabase().any { it.conversationID == cid(gang) })
    }

    @Test
    fun searchAndUnreadFilterNarrowTheListAndClearingThemRestoresIt() {
        val search = activity.findViewById<EditText>(R.id.etSearch)
        // The query matches two of the three names.
        search.setText("小")
        settle()
        assertEquals(listOf("小刚:2", "小红:1"), shown())
        search.setText("")
        settle()
        assertEquals(3, shown().size)

        // hong's chat is marked read first, so the unread filter keeps only ming and gang. A
        // second click turns the filter off, and hong comes back with no count.
        OpenIMInitializer.markConversationRead(cid(hong))
        activity.findViewById<View>(R.id.ivUnreadFilter).performClick()
        settle()
        assertEquals(listOf("阿明:1", "小刚:2"), shown())
        activity.findViewById<View>(R.id.ivUnreadFilter).performClick()
        settle()
        assertEquals(listOf("阿明:1", "小刚:2", "小红:"), shown())
    }

    @Test
    fun markAllReadClearsEveryCount() {
        activity.findViewById<View>(R.id.ivMarkAllRead).performClick()
        settle()

        assertEquals(listOf("阿明:", "小刚:", "小红:"), shown())
        // The counts must also be zero on the server, summed over all my conversations.
        assertEquals(0, ImServer.conversations(me).sumOf { it.unreadCount })
    }

    @Test
    fun aGroupIsCreatedFromAtLeastTwoMutualFriendsPickedInTheSheet() {
        // Only ming and hong become my friends, so these are the two rows the sheet offers for
        // picking.
        befriend(me, ming)
        befriend(me, hong)
        activity.findViewById<View>(R.id.ivMore).performClick()
        val more = ShadowPopupMenu.getLatestPopupMenu()
        // Fires item 0 of the more menu through the shadow's listener, which is expected to open
        // the friend sheet.
        shadowOf(more).onMenuItemClickListener.onMenuItemClick(more.menu.getItem(0))
        settle()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val friends = sheet.findViewById<RecyclerView>(R.id.recyclerFriends)!!
        val confirm = sheet.findViewById<Button>(R.id.btnConfirm)!!

        friends.getChildAt(0).performClick()
        settle()
        assertEquals("已选择 1 人", sheet.findViewById<TextView>(R.id.textSelectedCount)!!.text.toString())
        // One pick is not enough, so confirm stays disabled until the second pick.
        assertFalse(confirm.isEnabled)
        friends.getChildAt(1).performClick()
        settle()
        confirm.performClick()
        // Confirming opens a name dialog whose view is an EditText.
        val nameDialog = ShadowDialog.getLatestDialog() as AlertDialog
        (shadowOf(nameDialog).view as EditText).setText("周末聚餐")
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs two seconds of main-looper time and then settles before the server is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        settle()

        // single() requires exactly one group conversation for me.
        val group = ImServer.conversations(me).single { it.conversationType == 3 }
        assertEquals("周末聚餐", group.showName)
        // The members must be me plus both picked friends.
        assertEquals(setOf(me, ming, hong), ImServer.groupMembers(group.groupID, 0, 0, 0).map { it.userID }.toSet())
        assertTrue("周末聚餐:" in shown())
        // the avatar composed from the members' faces is uploaded and set as the group's face
        assertTrue(ImServer.groupsInfo(listOf(group.groupID)).single().faceURL.startsWith(BackendServer.baseUrl))
    }

    @Test
    fun clickingAChatStartsTheChatScreenForIt() {
        row("小红").performClick()

        // The started intent is read from the activity's shadow. It must target ChatActivity with
        // hong's conversation id, title and type 1.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.dkchat.ChatActivity", intent.component?.className)
        assertEquals(cid(hong), intent.getStringExtra("conversation_id"))
        assertEquals("小红", intent.getStringExtra("conversation_title"))
        assertEquals(1, intent.getIntExtra("conversation_type", 0))
    }
}
