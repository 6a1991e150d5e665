/*
 * Drives the forward screen end to end against in-process IM and backend servers. A message is
 * sent with ImServer.sendAs, and the screen is opened either from a chat's long-press menu or
 * directly with an ID from ForwardMessageHolder.put. Targets are then picked and confirmed, and
 * the outcome is read from the activity's result intent and from the stored conversation history.
 * settle alternates real sleeps with idling the main looper, so background calls and the callbacks
 * they post both complete. The last test leaves forwarding and follows the camera screen's
 * photo-saved path through to its confirm result.
 */
package com.example.dkchat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageCapture
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.forward.ForwardConversationFragment
import com.example.dkchat.forward.ForwardFriendFragment
import com.example.dkchat.forward.ForwardMessageActivity
import com.example.dkchat.forward.ForwardMessageHolder
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.UserInfo
import com.example.dkchat.ui.activity.CameraXCameraActivity
import com.example.dkchat.ui.activity.PhotoSavedCallback
import com.example.dkchat.ui.media.MediaViewerActivity
import com.example.dkchat.utils.UserManager
import org.junit.Assert.assertEquals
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

/** Forwarding from a chat, the auto-forward to the current chat, and the camera's photo path. */
@RunWith(RobolectricTestRunner::class)
class ForwardMessageActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Account ID returned by logInFreshAccount; it receives every sendAs here and is the owner
     * passed to history.
     */
    private lateinit var me: String
    private lateinit var ming: String
    private lateinit var hong: String

    /**
     * Runs before each test, so each test gets new accounts; ming and hong are only created, and
     * each test calls befriend where it needs a friendship.
     */
    @Before
    fun setUp() {
        me = logInFreshAccount(app, "13800000031", "我")
        ming = BackendServer.createAccount("13800000032", "secret1", "阿明")
        hong = BackendServer.createAccount("13800000033", "secret1", "小红")
    }

    /**
     * Runs the tasks already due on the main looper, without advancing its clock the way settle
     * does.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    /** Lets HTTP calls and the posted IM callbacks finish. */
    private fun settle() = repeat(15) {
        // Each of the fifteen rounds is a 20 ms real sleep, giving other threads time to answer,
        // then 50 ms of main-looper time to run what they posted; that is about 300 ms of wall
        // time and 750 ms of looper time in all.
        Thread.sleep(20)
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }

    private fun rows(rv: RecyclerView): List<View> {
        // The list has no window, so it is measured and laid out by hand at 1080 by 20000 pixels;
        // only rows that fit in that height become child views.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Collects the text of every TextView under v, depth first, EditText included since it is a
     * TextView; other leaves add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Picks friends by name on the "好友" tab, confirms and presses OK on the result dialog; returns the result data. */
    private fun forwardTo(intent: Intent, vararg names: String): Intent {
        val controller = Robolectric.buildActivity(ForwardMessageActivity::class.java, intent).setup()
        val forward = controller.get()
        settle()
        // Page 1 is the friends tab; smooth scrolling is off so the switch needs no animation
        // frames.
        forward.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).setCurrentItem(1, false)
        settle()
        // single() throws unless exactly one friends fragment is attached.
        val friends = forward.supportFragmentManager.fragments.filterIsInstance<ForwardFriendFragment>().single()
        val list = rows(friends.requireView().findViewById(R.id.recyclerView))
        // Rows are clicked in the order the names are given; first throws if a name has no row.
        names.forEach { name -> list.first { it.findViewById<TextView>(R.id.tvName).text == name }.performClick() }
        forward.findViewById<View>(R.id.btnConfirm).performClick()
        // The dialog shown after confirming is accepted here; its positive button starts the
        // sends.
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // RESULT_OK is asserted for every caller, so the tests only inspect counts and details in
        // the returned intent.
        assertEquals(Activity.RESULT_OK, shadowOf(forward).resultCode)
        return shadowOf(forward).resultIntent
    }

    /**
     * Texts of up to 100 messages in owner's conversation with peer, taken from the first element
     * of the returned pair; messages without a text element are dropped.
     */
    private fun history(owner: String, peer: String) =
        ImServer.history(owner, OpenIMInitializer.buildConversationID(owner, peer), null, 100).first.mapNotNull { it.textElem?.content }

    @Test
    fun textForwardedFromAChatReachesTheFriendAndTheChatShowsTheSummary() {
        befriend(me, hong)
        // ming sends to me without being a friend; only hong, the target, is befriended.
        ImServer.sendAs(ming, me, null, "周末一起吃饭")
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
            .putExtra("conversation_id", OpenIMInitializer.buildConversationID(me, ming))
            .putExtra("conversation_title", "阿明").putExtra("conversation_type", 1)).setup().get()
        settle()
        // Long-pressing the bubble opens the message popup, whose content view holds one TextView
        // per action; the forward entry is found by its label.
        rows(chat.recyclerView).first { "周末一起吃饭" in texts(it) }.findViewById<View>(R.id.tvMessage).performLongClick()
        val menu = chat.messagePopupWindow!!.contentView as ViewGroup
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == "转发" }.performClick()
        val started = shadowOf(chat).nextStartedActivityForResult
        assertEquals(1010, started.requestCode)

        val result = forwardTo(started.intent, "小红")
        assertEquals(listOf("周末一起吃饭"), history(me, hong))
        assertEquals(1, result.getIntExtra(ForwardMessageActivity.RESULT_SUCCESS_COUNT, -1))
        // Results do not pass between separately built activities, so the forward screen's result
        // is handed to the chat by hand, which triggers the summary toast.
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, result)
        assertEquals("转发成功，共 1 条", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTargetThatBlockedMeFailsWhileTheOtherIsSent() {
        befriend(me, hong)
        befriend(me, ming)
        // ming blacklists me, so the send to ming must fail while the one to hong goes through.
        ImServer.addBlack(ming, me)
        val msg = ImServer.sendAs(hong, me, null, "转给大家")
        val result = forwardTo(Intent(app, ForwardMessageActivity::class.java)
            .putExtra(ForwardMessageActivity.EXTRA_HOLDER_ID, ForwardMessageHolder.put(msg)), "小红", "阿明")
        assertEquals(1, result.getIntExtra(ForwardMessageActivity.RESULT_SUCCESS_COUNT, -1))
        assertEquals(1, result.getIntExtra(ForwardMessageActivity.RESULT_FAIL_COUNT, -1))
        assertEquals(listOf("发送到 阿明 失败：你已被对方拉黑"), result.getStringArrayListExtra(ForwardMessageActivity.RESULT_FAIL_DETAILS))
        // Two copies, because the forwarded message was itself sent by hong in this same
        // conversation.
        assertEquals(listOf("转给大家", "转给大家"), history(me, hong))
        assertEquals(emptyList<String>(), history(me, ming))
    }

    @Test
    fun aConversationPickedWhileSearchingShowsAsPicked() {
        // No one is befriended here, so hong can only be reached through the conversation this
        // message creates; the 5 ms sleep gives the next send a later clock time.
        ImServer.sendAs(hong, me, null, "早")
        Thread.sleep(5)
        val msg = ImServer.sendAs(ming, me, null, "转给小红")
        val forward = Robolectric.buildActivity(ForwardMessageActivity::class.java, Intent(app, ForwardMessageActivity::class.java)
            .putExtra(ForwardMessageActivity.EXTRA_HOLDER_ID, ForwardMessageHolder.put(msg))).setup().get()
        settle()
        val conversations = forward.supportFragmentManager.fragments.filterIsInstance<ForwardConversationFragment>().single().requireView()
        // The search text filters the conversation list; the single() below requires exactly one
        // row to match.
        conversations.findViewById<EditText>(R.id.etSearch).setText("小红")
        settle()
        val list = conversations.findViewById<RecyclerView>(R.id.recyclerView)
        rows(list).single().performClick()
        settle()

        // The list is laid out again after the click, so the checkbox is read from the row as
        // rebound with the search still active.
        assertTrue(rows(list).single().findViewById<CheckBox>(R.id.cbSelect).isChecked)
    }

    @Test
    fun autoForwardSendsToTheCurrentConversationWithoutPicking() {
        val msg = ImServer.sendAs(hong, me, null, "再发一次")
        val controller = Robolectric.buildActivity(ForwardMessageActivity::class.java, Intent(app, ForwardMessageActivity::class.java)
            .putExtra(ForwardMessageActivity.EXTRA_HOLDER_ID, ForwardMessageHolder.put(msg))
            .putExtra(ForwardMessageActivity.EXTRA_CURRENT_CONVERSATION_ID, OpenIMInitializer.buildConversationID(me, hong))
            .putExtra(ForwardMessageActivity.EXTRA_AUTO_FORWARD_TO_CURRENT, true)).setup()
        // With auto-forward set, no targets are picked: once the initial loads finish, the confirm
        // dialog is already showing.
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val result = shadowOf(controller.get()).resultIntent
        assertTrue(result.getBooleanExtra(ForwardMessageActivity.RESULT_FORWARDED_TO_CURRENT, false))
        assertEquals(1, result.getIntExtra(ForwardMessageActivity.RESULT_SUCCESS_COUNT, -1))
        // The original message plus its forwarded copy.
        assertEquals(listOf("再发一次", "再发一次"), history(me, hong))
    }

    @Test
    fun savedPhotoIsPreviewedAndConfirmReturnsItsPath() {
        // Both permissions are granted before setup, so they are in place when the camera screen
        // starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildActivity(CameraXCameraActivity::class.java).setup()
        val camera = controller.get()
        idle()
        // The file is created under the app's external files directory; mkdirs makes its Pictures
        // folder first.
        val photo = File(camera.getExternalFilesDir(null), "Pictures/DKChat_test.jpg").apply { parentFile!!.mkdirs() }
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // What CameraX calls once takePicture has written the file.
        PhotoSavedCallback(photo, camera).onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(photo)))
        assertEquals(MediaViewerActivity::class.java.name, shadowOf(camera).nextStartedActivity.component!!.className)

        // Pausing and resuming stands for going to the viewer and coming back; the preview must
        // then be visible.
        controller.pause().resume()
        assertEquals(View.VISIBLE, camera.findViewById<View>(R.id.layoutPhotoPreview).visibility)
        camera.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        assertEquals(CameraXCameraActivity.RESULT_TYPE_PHOTO, shadowOf(camera).resultIntent.getStringExtra(CameraXCameraActivity.EXTRA_RESULT_TYPE))
        assertEquals(photo.absolutePath, shadowOf(camera).resultIntent.getStringExtra(CameraXCameraActivity.EXTRA_RESULT_PATH))
        assertTrue(camera.isFinishing)
    }
}
