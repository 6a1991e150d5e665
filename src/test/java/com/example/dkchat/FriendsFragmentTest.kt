/*
 * Hosts the friends fragment in a plain activity and checks two friend-request flows. In the
 * first, a request from another account is accepted on the new-friends screen, and the friend must
 * then appear in the list once the host resumes. In the second, the add-friend screen must accept
 * another search and request after the first.
 */
package com.example.dkchat

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.utils.FriendUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.backend.BackendServer
import server.im.ImServer
import java.util.concurrent.TimeUnit

/** The Friends tab hosted in an activity, on a logged-in account with the IM stub and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FriendsFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Lets HTTP calls, the posted IM callbacks and the tab's delayed load finish. */
    private fun settle() = repeat(15) {
        Thread.sleep(20)
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }

    private fun names(list: RecyclerView): List<String> {
        // An exact 1080 by 5000 measure and layout make the list bind its rows; children without a
        // tvName view are skipped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tvName)?.text?.toString() }
    }

    @Test
    fun aRequestAcceptedOnTheNewFriendsScreenPutsTheFriendInTheList() {
        val me = logInFreshAccount(app, "13800000031", "我")
        // Empties the friends cache so the list starts empty, whatever earlier code stored.
        FriendUtils.updateFriendsCache(emptyList())
        val ming = BackendServer.createAccount("13800000032", "secret1", "阿明")
        // ming applies to be me's friend, so the application waits on me's new-friends screen.
        ImServer.addFriend(ming, me, "你好")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, FriendsFragment()).commitNow()
        settle()
        val list = host.get().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(emptyList<String>(), names(list))

        host.get().findViewById<View>(R.id.entryNewFriendsRow).performClick()
        // The host is paused before the next screen is created and resumed after it finishes, in
        // Android's order; the resume is what must bring the new friend into the list.
        host.pause()
        val requests = Robolectric.buildActivity(AddFriendActivity::class.java, shadowOf(host.get()).nextStartedActivity).setup().get()
        settle()
        // Accepts the first row, the only application.
        requests.findViewById<RecyclerView>(R.id.rvApplications).getChildAt(0).findViewById<View>(R.id.btnAccept).performClick()
        settle()
        requests.finish()
        host.resume()
        settle()
        assertEquals(listOf("阿明"), names(list))
    }

    @Test
    fun afterOneRequestTheNextUserFoundCanBeAddedToo() {
        val me = logInFreshAccount(app, "13800000033", "我")
        val ming = BackendServer.createAccount("13800000034", "secret1", "阿明")
        val hong = BackendServer.createAccount("13800000035", "secret1", "小红")
        val add = Robolectric.buildActivity(AddFriendActivity::class.java).setup().get()
        val button = add.findViewById<android.widget.Button>(R.id.btnAddFriend)
        val label = button.text.toString()
        val search = add.findViewById<android.widget.EditText>(R.id.etSearchUser)
        for (account in listOf(ming, hong)) {
            search.setText(account)
            search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
            settle()
            // The button must show its original label before each request, so the first request
            // may not leave it changed for the next user found.
            assertEquals(label, button.text.toString())
            button.performClick()
            settle()
            // Each searched account holds exactly one application, and it comes from me.
            assertEquals(listOf(me), ImServer.friendApplicationsTo(account).map { it.fromUserID })
        }
    }
}
