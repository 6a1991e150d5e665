/*
 * Tests ConversationSettingsActivity under Robolectric against the in-process IM server and
 * backend. Each test checks a settings action by reading the result back from ImServer,
 * BackendServer or the activity's result intent. Every test starts from a freshly logged-in
 * account plus two more accounts. It opens the screen either directly with conversation extras or
 * through ChatActivity's settings button, then clicks views and confirms dialogs. The work runs on
 * HTTP threads, the IO dispatcher and posted callbacks, so settle must run after each action
 * before anything is asserted. Helpers flatten view trees and force RecyclerView layout so that
 * rows can be found by their text.
 */
package com.example.dkchat

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.api.ReportApi
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.UserInfo
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.UserManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.openim.android.sdk.models.GroupInfo
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowToast
import server.backend.BackendServer
import server.backend.befriend
import server.im.ImServer
import java.io.File
import java.util.concurrent.TimeUnit

/** The conversation settings jobs, on a logged-in account with the IM stub and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConversationSettingsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var me: String
    private lateinit var ming: String
    private lateinit var hong: String

    @Before
    fun setUp() {
        // me is the account whose side of every conversation the tests read, as in
        // ImServer.conversation(me, ...) and ImServer.history(me, ...).
        me = logInFreshAccount(app, "13800000021", "我")
        // Empties the cached friends so pickers start with no cached entries; tests that need
        // friends call befriend themselves.
        FriendUtils.updateFriendsCache(emptyList())
        // ming and hong hold the IDs createAccount returns, and serve as chat peers and group
        // members.
        ming = BackendServer.createAccount("13800000022", "secret1", "阿明")
        hong = BackendServer.createAccount("13800000023", "secret1", "小红")
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    /** Lets HTTP calls, the IO dispatcher and the posted IM callbacks finish. */
    private fun settle() = repeat(15) {
        // The real sleep gives background threads time to post their results, and idling 50 ms of
        // looper time runs what they posted, including tasks delayed within that window; 15 rounds
        // add up to about 300 ms of wall time.
        Thread.sleep(20)
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }

    /**
     * Extras for a one-to-one chat: type 1, the ID ImServer derives for me and the peer, and the
     * peer's ID as the title.
     */
    private fun single(peer: String) = arrayOf(
        "conversation_id" to ImServer.singleConversationID(me, peer), "conversation_type" to 1, "conversation_title" to peer, "user_id" to peer
    )

    /**
     * Extras for a group chat: type 3, the conversation ID built as "sg_" plus the group ID, and a
     * title equal to the name newGroup gives.
     */
    private fun group(gid: String) = arrayOf("conversation_id" to "sg_$gid", "conversation_type" to 3, "conversation_title" to "周末", "group_id" to gid)

    private fun newGroup(owner: String, vararg members: String) =
        ImServer.createGroup(owner, members.toList(), emptyList(), GroupInfo().apply { groupName = "周末" }).groupID

    private fun intentOf(cls: Class<*>, extras: Array<out Pair<String, Any?>>) = Intent(app, cls).apply {
        // Int values use the Int overload of putExtra, and everything else is cast to String?, so
        // a null value becomes a null string extra and any other type throws ClassCastException.
        extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v as String?) }
    }

    private fun settings(vararg extras: Pair<String, Any?>) = settings(intentOf(ConversationSettingsActivity::class.java, extras))

    private fun settings(intent: Intent): ConversationSettingsActivity =
        Robolectric.buildActivity(ConversationSettingsActivity::class.java, intent).setup().get().also { settle() }

    private fun chat(vararg extras: Pair<String, Any?>): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java, intentOf(ChatActivity::class.java, extras)).setup().get().also { settle() }

    /** Opens the settings from the chat's settings button, as the chat starts them. */
    private fun settingsFrom(chat: ChatActivity): Pair<ConversationSettingsActivity, Intent> {
        chat.binding.btnSettings.performClick()
        // The chat starts the settings for a result, so the intent is read from
        // nextStartedActivityForResult, which keeps the request that returnTo must answer.
        val started = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals(ConversationSettingsActivity::class.java.name, started.component!!.className)
        // The started intent is returned with the activity so that returnTo can match the result
        // to the chat's request.
        return settings(started) to started
    }

    /** Hands the settings' result back to the chat. */
    private fun returnTo(chat: ChatActivity, started: Intent, s: ConversationSettingsActivity) =
        shadowOf(chat).receiveResult(started, shadowOf(s).resultCode, shadowOf(s).resultIntent).also { settle() }

    /**
     * The most recently shown dialog of any kind, which is how tests reach dialogs the screen
     * creates internally.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog()

    private fun confirm() {
        // Clicks the positive button of either the framework or the AppCompat AlertDialog; any
        // other dialog gets no click but is still settled.
        when (val d = latestDialog()) {
            is android.app.AlertDialog -> d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        }
        settle()
    }

    /**
     * Flattens the tree depth first, parent before children; a LinearLayout holding two TextViews
     * yields three entries.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Matches the button text exactly and throws NoSuchElementException when no button carries it.
     */
    private fun Dialog.button(text: String) = views(window!!.decorView).filterIsInstance<Button>().first { it.text == text }

    private fun RecyclerView.rows(): List<View> {
        // RecyclerView only creates rows when it is laid out, so a 1080 by 5000 pixel pass binds
        // as many rows as fit that height; rows beyond it would not be returned.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 5000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Matches with contains, so a row is found by part of any of its texts, and the first matching
     * row wins.
     */
    private fun RecyclerView.row(text: String) = rows().first { row -> views(row).any { it is TextView && it.text.toString().contains(text) } }

    /**
     * Collects the member IDs into a set so that the assertions ignore member order.
     */
    private fun members(gid: String) = ImServer.groupMembers(gid, 0, 0, 0).map { it.userID }.toSet()

    @Test
    fun pinAndMuteSwitchesWriteTheConversation() {
        // A message is sent first so the conversation exists on the server before the switches
        // write to it.
        ImServer.sendAs(ming, me, null, "在吗")
        val s = settings(*single(ming))
        s.findViewById<Switch>(R.id.switchPin).performClick()
        s.findViewById<Switch>(R.id.switchMute).performClick()
        settle()
        val conversation = ImServer.conversation(me, ming, 1)
        assertTrue(conversation.isPinned)
        // Muting is expected to store recvMsgOpt as 2 on the conversation.
        assertEquals(2, conversation.recvMsgOpt)
    }

    @Test
    fun clearingHistoryFromTheChatEmptiesTheServerAndTheChat() {
        ImServer.sendAs(ming, me, null, "在吗")
        ImServer.sendAs(ming, me, null, "晚上吃饭")
        val c = chat(*single(ming))
        // Both messages must be loaded in the chat first, so that the later empty list proves the
        // chat dropped them.
        assertEquals(2, c.messageAdapter.messages.size)
        val (s, started) = settingsFrom(c)
        assertEquals(ming, started.getStringExtra("user_id"))
        s.findViewById<View>(R.id.actionClearHistory).performClick()
        confirm()
        // history returns a pair whose first element is the message list; here it reads up to 20
        // messages starting from null.
        assertTrue(ImServer.history(me, ImServer.singleConversationID(me, ming), null, 20).first.isEmpty())
        s.onBackPressed()
        // Leaving with back is what puts history_cleared into the result.
        assertTrue(shadowOf(s).resultIntent.getBooleanExtra("history_cleared", false))
        returnTo(c, started, s)
        // The chat empties its list only once the result has been delivered to it.
        assertTrue(c.messageAdapter.messages.isEmpty())
    }

    @Test
    fun aChatBackgroundIsShownAndCanBeRemoved() {
        ImServer.sendAs(ming, me, null, "在吗")
        val cid = ImServer.singleConversationID(me, ming)
        // Writes chatBackground into the conversation's ex JSON as a backend URL, so the screen
        // opens with a thumbnail to show.
        OpenIMInitializer.updateConversationEx(cid, 1, ming, "chatBackground", BackendServer.baseUrl + "bg.png") {}
        settle()
        val s = settings(*single(ming))
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.imageChatBackgroundThumb).visibility)
        s.findViewById<View>(R.id.containerChatBackground).performClick()
        settle()
        // The second item of the background list dialog is the one that removes the background.
        shadowOf(latestDialog() as android.app.AlertDialog).clickOnItem(1)
        settle()
        // Removal stores an empty string under the key rather than dropping it; if the key were
        // missing, getString would throw.
        assertEquals("", JSONObject(ImServer.conversation(me, ming, 1).ex).getString("chatBackground"))
        assertEquals(View.GONE, s.findViewById<View>(R.id.imageChatBackgroundThumb).visibility)
    }

    @Test
    fun theMediaEntryOpensTheChatsPictures() {
        // A real 8 by 8 PNG in the cache gives the image message a file to be built from.
        val png = File(app.cacheDir, "p.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        OpenIMInitializer.sendMessage(OpenIMInitializer.createImageMessageFromFullPath(png.path)!!, ming, null, null)
        // A text message is added so that a count of 1 shows only the picture is listed.
        ImServer.sendAs(ming, me, null, "好看")
        settle()
        val s = settings(*single(ming))
        s.findViewById<View>(R.id.containerMediaSearch).performClick()
        // Builds the media screen from the intent the settings started, rather than the one
        // Robolectric would launch on its own.
        val media = Robolectric.buildActivity(ConversationMediaActivity::class.java, shadowOf(s).nextStartedActivity).setup().get()
        settle()
        assertEquals(1, media.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun theMessageSearchHighlightsTheKeywordWhereTheTextHasIt() {
        // Lowercasing "İ" yields two chars in Java, so two of them shift lowercase offsets by two;
        // the span must still cover exactly "hello" in the original text.
        ImServer.sendAs(ming, me, null, "İİ hello")
        settle()
        val s = settings(*single(ming))
        s.findViewById<View>(R.id.containerMessageSearch).performClick()
        val search = Robolectric.buildActivity(ConversationSearchActivity::class.java, shadowOf(s).nextStartedActivity).setup().get()
        settle()
        search.findViewById<EditText>(R.id.etSearch).setText("hello")
        settle()
        val text = search.findViewById<RecyclerView>(R.id.recyclerView).row("hello").findViewById<TextView>(R.id.tvMessage).text as android.text.Spanned
        // single() also asserts that exactly one highlight span was set.
        val span = text.getSpans(0, text.length, android.text.style.ForegroundColorSpan::class.java).single()
        assertEquals("hello", text.substring(text.getSpanStart(span), text.getSpanEnd(span)))
    }

    @Test
    fun theOwnerRenamesTheGroupAndTheChatTakesTheName() {
        val gid = newGroup(me, ming)
        val c = chat(*group(gid))
        val (s, started) = settingsFrom(c)
        s.findViewById<View>(R.id.btnEditGroupName).performClick()
        val dialog = latestDialog()
        // The rename dialog is expected to hold exactly one EditText.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("周末爬山")
        dialog.button("确定").performClick()
        settle()
        assertEquals("周末爬山", ImServer.groupsInfo(listOf(gid)).single().groupName)
        assertEquals("周末爬山", s.findViewById<TextView>(R.id.tvGroupName).text.toString())
        s.onBackPressed()
        // The new name returns to the chat as updated_group_name, which the chat then shows as its
        // title.
        assertEquals("周末爬山", shadowOf(s).resultIntent.getStringExtra("updated_group_name"))
        returnTo(c, started, s)
        assertEquals("周末爬山", c.binding.tvTitle.text.toString())
    }

    @Test
    fun anAnnouncementSavedByTheOwnerShowsAsTheChatBanner() {
        val gid = newGroup(me, ming)
        val s = settings(*group(gid))
        s.findViewById<View>(R.id.containerGroupAnnouncement).performClick()
        // The announcement editor is built from the intent the settings started.
        val editor = Robolectric.buildActivity(GroupAnnouncementActivity::class.java, shadowOf(s).nextStartedActivity).setup().get()
        settle()
        editor.findViewById<EditText>(R.id.etAnnouncement).setText("周六早上八点集合")
        editor.findViewById<View>(R.id.btnDone).performClick()
        settle()
        // Saving the announcement finishes the editor.
        assertTrue(editor.isFinishing)
        assertEquals("周六早上八点集合", ImServer.groupsInfo(listOf(gid)).single().notification)
        // A freshly opened chat reads the group's notification and shows it as the banner.
        val c = chat(*group(gid))
        assertEquals(View.VISIBLE, c.announcementBanner.visibility)
        assertEquals("周六早上八点集合", c.announcementBanner.text.toString())
    }

    @Test
    fun invitingAMutualFriendAddsThemAndReturnsMembersUpdated() {
        val gid = newGroup(me, ming)
        befriend(me, ming)
        befriend(me, hong)
        val s = settings(*group(gid))
        // The first cell of the member grid is the invite tile, which opens the friend sheet.
        s.findViewById<RecyclerView>(R.id.rvGroupMembers).rows()[0].performClick()
        settle()
        val sheet = latestDialog() as BottomSheetDialog
        val friends = sheet.findViewById<RecyclerView>(R.id.recyclerFriends)!!
        // members already in the group are not offered
        assertEquals(1, friends.rows().size)
        friends.row("小红").performClick()
        settle()
        sheet.findViewById<Button>(R.id.btnConfirm)!!.performClick()
        settle()
        assertEquals(setOf(me, ming, hong), members(gid))
        // Inviting finishes the settings with members_updated set in the result.
        assertTrue(s.isFinishing)
        assertTrue(shadowOf(s).resultIntent.getBooleanExtra("members_updated", false))
    }

    @Test
    fun theOwnerRemovesAMemberInRemoveMode() {
        val gid = newGroup(me, ming, hong)
        val s = settings(*group(gid))
        val grid = s.findViewById<RecyclerView>(R.id.rvGroupMembers)
        // The second cell switches the grid into remove mode, where tapping a member's avatar text
        // asks to remove them.
        grid.rows()[1].performClick()
        views(grid.row("阿明")).first { it.id == R.id.tvAvatarText }.performClick()
        confirm()
        assertEquals(setOf(me, hong), members(gid))
        // The member count label is refreshed after removal: three members become "2 名成员".
        assertEquals("2 名成员", s.findViewById<TextView>(R.id.tvGroupMemberCount).text.toString())
    }

    @Test
    fun theOwnerTransfersOwnershipAndLosesTheOwnerControls() {
        val gid = newGroup(me, ming, hong)
        val s = settings(*group(gid))
        s.findViewById<View>(R.id.containerTransferOwner).performClick()
        settle()
        val sheet = latestDialog() as BottomSheetDialog
        val list = sheet.findViewById<RecyclerView>(R.id.recyclerMembers)!!
        // The transfer list shows the two members other than the owner.
        assertEquals(2, list.rows().size)
        list.row("小红").performClick()
        sheet.findViewById<Button>(R.id.btnConfirm)!!.performClick()
        // Two confirmations are needed: the sheet's button, then the AlertDialog.
        confirm()
        assertEquals(hong, ImServer.groupsInfo(listOf(gid)).single().ownerUserID)
        assertEquals("转让成功", ShadowToast.getTextOfLatestToast())
        // After the transfer the screen hides rename and turns the dismiss action into quit.
        assertEquals(View.GONE, s.findViewById<View>(R.id.btnEditGroupName).visibility)
        assertEquals("退出", s.findViewById<TextView>(R.id.actionDismissGroup).text.toString())
    }

    @Test
    fun quittingAGroupClosesItsChatWithExitToList() {
        // ming owns the group and me is a member, so the action reads 退出 rather than 解散.
        val gid = newGroup(ming, me, hong)
        val c = chat(*group(gid))
        val (s, started) = settingsFrom(c)
        val action = s.findViewById<TextView>(R.id.actionDismissGroup)
        assertEquals("退出", action.text.toString())
        action.performClick()
        confirm()
        assertFalse(ImServer.isInGroup(me, gid))
        assertTrue(s.isFinishing)
        assertTrue(shadowOf(s).resultIntent.getBooleanExtra("exit_to_list", false))
        returnTo(c, started, s)
        // The exit_to_list result makes the chat finish too.
        assertTrue(c.isFinishing)
    }

    @Test
    fun dismissingByTheOwnerEndsTheGroup() {
        val gid = newGroup(me, ming)
        val s = settings(*group(gid))
        val action = s.findViewById<TextView>(R.id.actionDismissGroup)
        assertEquals("解散", action.text.toString())
        action.performClick()
        confirm()
        // Dismissing ends the group for every member, so the other member ming is no longer in it.
        assertFalse(ImServer.isInGroup(ming, gid))
        assertTrue(shadowOf(s).resultIntent.getBooleanExtra("exit_to_list", false))
    }

    @Test
    fun savingTheGroupToContactsPutsItInTheBackendGroupList() {
        val gid = newGroup(me, ming)
        val s = settings(*group(gid))
        s.findViewById<View>(R.id.containerSaveToContacts).performClick()
        // Settles up to 50 times, stopping once any toast has appeared.
        repeat(50) { if (ShadowToast.getTextOfLatestToast() == null) settle() }
        assertEquals("群聊已保存到通讯录", ShadowToast.getTextOfLatestToast())
        val saved = runBlocking { RetrofitClient.api.getGroupList() }.body()!!.data["groupData"] as String
        // groupData is a JSON string, so its raw text is searched for the ID and name; the message
        // argument prints it on failure.
        assertTrue(saved, saved.contains("\"id\":\"$gid\"") && saved.contains("\"name\":\"周末\""))
    }

    @Test
    fun aGroupIsCreatedWithThePeerAndAnotherMutualFriend() {
        befriend(me, ming)
        befriend(me, hong)
        ImServer.sendAs(ming, me, null, "在吗")
        val s = settings(*single(ming))
        s.findViewById<View>(R.id.btnCreateGroupSingle).performClick()
        settle()
        val sheet = latestDialog() as BottomSheetDialog
        val confirmButton = sheet.findViewById<Button>(R.id.btnConfirm)!!
        // the peer is picked already; a second friend is needed
        assertEquals("已选择 1 人", sheet.findViewById<TextView>(R.id.textSelectedCount)!!.text.toString())
        // With only the peer picked, creating stays disabled.
        assertFalse(confirmButton.isEnabled)
        sheet.findViewById<RecyclerView>(R.id.recyclerFriends)!!.row("小红").performClick()
        settle()
        assertTrue(confirmButton.isEnabled)
        confirmButton.performClick()
        // A second dialog asks for confirmation with its 创建群聊 button.
        latestDialog().button("创建群聊").performClick()
        settle()
        // single() also asserts that exactly one group conversation exists for me.
        val created = ImServer.conversations(me).single { it.conversationType == 3 }
        assertEquals(setOf(me, ming, hong), members(created.groupID))
        assertEquals("我与2个朋友", created.showName)
        // After creation the settings open ChatActivity on the new group.
        val opened = shadowOf(s).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, opened.component!!.className)
        assertEquals(created.groupID, opened.getStringExtra("group_id"))
        // the owner composes the new group's avatar from its members' faces and sets it as the group's face
        assertTrue(ImServer.groupsInfo(listOf(created.groupID)).single().faceURL.orEmpty().startsWith(BackendServer.baseUrl))
    }

    @Test
    fun theOwnerMutesEveryoneAndStopsMembersAddingEachOther() {
        val gid = newGroup(me, ming)
        val s = settings(*group(gid))
        s.findViewById<Switch>(R.id.switchGroupMute).performClick()
        s.findViewById<Switch>(R.id.switchApplyMemberFriend).performClick()
        settle()
        val info = ImServer.groupsInfo(listOf(gid)).single()
        // Muting everyone is expected to set status 3, and the friend switch to set
        // applyMemberFriend 1.
        assertEquals(3, info.status)
        assertEquals(1, info.applyMemberFriend)
    }

    @Test
    fun aGroupIsReportedWithItsId() {
        // ming owns the group, so the report comes from a plain member.
        val gid = newGroup(ming, me)
        val s = settings(*group(gid))
        s.findViewById<View>(R.id.actionReportGroup).performClick()
        val report = Robolectric.buildActivity(ReportGroupActivity::class.java, shadowOf(s).nextStartedActivity).setup().get()
        report.findViewById<EditText>(R.id.etDescription).setText("发广告")
        report.findViewById<View>(R.id.btnSubmit).performClick()
        settle()
        assertTrue(report.isFinishing)
        // Reads my reports synchronously and searches their string form for the group ID.
        val mine = RetrofitClient.getInstance().create(ReportApi::class.java).getMyReports().execute().body()!!.data
        assertTrue(mine.toString(), mine.toString().contains(gid))
    }

    @Test
    fun aMemberSeesNoOwnerControlsAndCannotOpenProfilesWhenThePrivacySwitchIsOn() {
        val gid = newGroup(ming, me, hong)
        // The owner turns on the member-privacy switch before the member opens the screen.
        ImServer.setGroupInfo(ming, GroupInfo().apply { groupID = gid; applyMemberFriend = 1 })
        val s = settings(*group(gid))
        assertEquals(View.GONE, s.findViewById<View>(R.id.btnEditGroupName).visibility)
        assertEquals(View.GONE, s.findViewById<View>(R.id.containerTransferOwner).visibility)
        assertEquals(View.GONE, s.findViewById<View>(R.id.containerGroupMute).visibility)
        s.findViewById<RecyclerView>(R.id.rvGroupMembers).row("小红").performClick()
        assertEquals("群聊已开启隐私保护, 不允许查看成员信息", ShadowToast.getTextOfLatestToast())
        // No profile screen was started after the refusal toast.
        assertNull(shadowOf(s).nextStartedActivity)
    }

    @Test
    fun aFormerMemberIsToldAndKeepsOnlyPinAndClear() {
        val gid = newGroup(ming, me)
        // me quits before opening, so the screen loads as a former member.
        ImServer.quit(me, gid)
        val s = settings(*group(gid))
        assertTrue(views(latestDialog().window!!.decorView).any { it is TextView && it.text == "您已不在该群聊" })
        assertEquals(View.GONE, s.findViewById<View>(R.id.cardGroupInfo).visibility)
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.containerPin).visibility)
        assertEquals(View.GONE, s.findViewById<View>(R.id.actionDismissGroup).visibility)
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.actionClearHistory).visibility)
        // A former member leaves no result, so the chat gets none of the result flags.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).resultCode)
    }
}
