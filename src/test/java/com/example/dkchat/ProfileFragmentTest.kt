// Waits here, outside the test sources, until ProfileFragment and ExploreFragment come off the exclusion list
// with the start path (UserManager, RetrofitClient, MainActivity); then move it to src/test/java.
package com.example.dkchat

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.api.UserDetailApi
import com.example.dkchat.model.UserInfo
import com.example.dkchat.network.LoginReq
import com.example.dkchat.utils.Hash
import com.example.dkchat.utils.MinorModeManager
import com.example.dkchat.utils.UserManager
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import server.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshServerAndNoUser() {
        // Starts and resets the backend, logs out and clears the minor-mode preferences, so each
        // test begins with no session and minor mode off.
        BackendServer.start()
        BackendServer.reset()
        UserManager.logout(app, null, false)
        app.getSharedPreferences("minor_mode_prefs", Context.MODE_PRIVATE).edit().clear().commit()
    }

    /** Registers and logs in an account on the stub backend and saves it as the app's login does. */
    private fun logIn(nickname: String, gender: Int = 0): UserInfo = runBlocking {
        val account = BackendServer.createAccount("13800000009", "secret1", nickname)
        // Logs in through the app's Retrofit API with the MD5 of the password and takes the token
        // from the response's data map; the non-null assertions fail the test if login fails.
        val data = RetrofitClient.api.accountLogin(LoginReq(account, Hash.md5("secret1"), 2, "1.3.5")).body()!!.data!!
        val user = UserInfo(account = account, token = data["token"] as String, username = nickname)
        UserManager.saveUserInfo(app, user)
        // Gender is only sent when non-zero, so the default sends nothing.
        if (gender != 0) RetrofitClient.api.updateGenderForNearby(mapOf("gender" to gender))
        user
    }

    private fun show(fragment: Fragment): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, so its views can be found as soon as this
        // returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 200 rounds of idling and a 10 ms sleep; it returns without failing when the rounds
        // run out, so each caller asserts afterwards.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
    }

    /**
     * nextStartedActivity removes the intent it returns, so each check sees only what the latest
     * click started.
     */
    private fun AppCompatActivity.started(): String? = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun headerShowsTheLoggedInUserAndFollowsUpdates() {
        val user = logIn("小明", gender = 2)
        val activity = show(ProfileFragment())
        val gender = activity.findViewById<ImageView>(R.id.ivGenderIcon)
        // Gender 2 must show the female_24px drawable; the icon is set after a network call, hence
        // the wait.
        val female = { shadowOf(gender.drawable).createdFromResId == R.drawable.female_24px }
        waitFor(female)

        assertEquals("小明", activity.findViewById<TextView>(R.id.tvNickname).text.toString())
        assertEquals("DKchat ID: ${user.account}", activity.findViewById<TextView>(R.id.tvUserId).text.toString())
        assertTrue(female())

        activity.findViewById<View>(R.id.btnCopyId).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(user.account, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Saving changed user info must update the header without reloading the fragment.
        UserManager.saveUserInfo(app, user.copy(username = "小红"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("小红", activity.findViewById<TextView>(R.id.tvNickname).text.toString())
    }

    @Test
    fun eachEntryStartsItsScreen() {
        logIn("小明")
        val activity = show(ProfileFragment())
        val entries = mapOf(
            R.id.btnQrCode to MyQrCodeActivity::class.java,
            R.id.entryEditInfo to EditProfileActivity::class.java,
            R.id.entryFavorites to com.example.dkchat.ui.favorite.FavoriteMessageActivity::class.java,
            R.id.entryClearCache to StorageActivity::class.java,
            R.id.entryAppLock to AppLockActivity::class.java,
            R.id.entryMinorMode to MinorModeActivity::class.java
        )
        // Each entry is clicked in turn and must start its mapped screen.
        entries.forEach { (id, screen) ->
            activity.findViewById<View>(id).performClick()
            assertEquals(screen.name, activity.started())
        }

        val menu = mapOf(
            R.id.action_complaints to ComplaintsActivity::class.java,
            R.id.action_delete_account to DeleteAccountActivity::class.java
        )
        // The settings button opens a new popup each time; its listener is called directly with
        // the menu item, standing for a tap.
        menu.forEach { (id, screen) ->
            activity.findViewById<View>(R.id.btnSettings).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
            assertEquals(screen.name, activity.started())
        }
    }

    @Test
    fun switchesShowAppLockAndMinorModeAsTheyChange() {
        logIn("小明")
        val activity = show(ProfileFragment())
        val minor = activity.findViewById<View>(R.id.switchMinorMode)
        // The switches report their state through isSelected.
        assertFalse(minor.isSelected)
        assertFalse(activity.findViewById<View>(R.id.switchAppLock).isSelected)

        // Setting a minor-mode password must flip the fragment's switch once the main looper runs.
        MinorModeManager.setPassword(app, "2580")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(minor.isSelected)
    }

    @Test
    fun checkUpdateTellsTheVersionIsLatest() {
        logIn("小明")
        val activity = show(ProfileFragment())
        activity.findViewById<View>(R.id.btnCheckUpdate).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("当前版本已是最新版", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logoutAfterConfirmEndsTheSessionOnServerAndDevice() {
        val user = logIn("小明")
        val activity = show(ProfileFragment())
        activity.findViewById<View>(R.id.btnSettings).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_logout))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { UserManager.getCurrentUser(app) == null }

        assertNull(UserManager.getCurrentUser(app))
        // The old token is checked after logout; the code comes from the response body when there
        // is one, otherwise from the HTTP status, and must be 10401.
        val detail = RetrofitClient.getInstance().create(UserDetailApi::class.java).getUserDetail(user.token).execute()
        assertEquals(10401, detail.body()?.code ?: detail.code())
    }
}
