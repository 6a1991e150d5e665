/*
 * Checks the blacklist screen for a fresh logged-in account. Two users are put on the blacklist
 * through the IM server, and the screen is built. The test then narrows the list by typing in the
 * search box and removes the matched user through the confirm dialog. Finally it clears the search
 * and expects only the other user, both in the list rows and in the server's blacklist.
 */
package com.example.dkchat

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import server.backend.BackendServer
import server.im.ImServer

/** The blacklist screen of a logged-in user, on the IM stand-in. */
@RunWith(RobolectricTestRunner::class)
class BlacklistActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Lays the list out at a fixed 1080 by 2000 pixels so RecyclerView creates its rows, then
     * reads each row's name. Only rows that fit in that height are returned.
     */
    private fun names(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
    }

    @Test
    fun aUserUnblockedUnderASearchStaysGoneWhenTheSearchIsCleared() {
        val me = logInFreshAccount(app, "13800000031", "我")
        val ming = BackendServer.createAccount("13800000032", "secret1", "阿明")
        val hong = BackendServer.createAccount("13800000033", "secret1", "小红")
        ImServer.addBlack(me, ming)
        ImServer.addBlack(me, hong)
        val screen = Robolectric.buildActivity(BlacklistActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val list = screen.findViewById<RecyclerView>(R.id.rvBlacklist)
        val search = screen.findViewById<EditText>(R.id.etSearchBlacklist)

        // No looper idle happens between setText and names(), so the filtered rows must already be
        // in the adapter when the list is laid out.
        search.setText("阿明")
        assertEquals(listOf("阿明"), names(list))
        list.getChildAt(0).findViewById<View>(R.id.btnRemove).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Drains the main looper so the removal started by the positive button finishes before the
        // search is cleared. The removed user must then stay out of the unfiltered list.
        ShadowLooper.idleMainLooper()
        search.setText("")

        assertEquals(listOf("小红"), names(list))
        assertEquals(listOf(hong), ImServer.blacklist(me).map { it.userID })
    }
}
