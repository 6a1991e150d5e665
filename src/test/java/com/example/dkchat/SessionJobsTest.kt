/*
 * Follows the jobs a session starts and stops across login and logout: the push token sent by a
 * broadcast before login, the foreground service and heartbeat work started at login, and client
 * status reports. Logging in goes through the real login and main screens, built in Android's
 * order by logInAndOpenMain. Results are read straight from the in-process backend's database.
 * waitFor fails instead of hanging, and the After method logs out so no session carries into the
 * next test.
 */
package com.example.dkchat

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.dkchat.service.IMForegroundService
import com.example.dkchat.utils.UserManager
import com.example.dkchat.work.HeartbeatManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowPopupMenu
import server.backend.BackendServer
import java.util.concurrent.TimeUnit

/**
 * What runs for a session from login to logout: the push token upload, the foreground service, the heartbeat and
 * the client status reports. Each test starts as the app does (no session); the logout after it ends what it began.
 */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshServer() {
        BackendServer.start()
        BackendServer.reset()
        // The test WorkManager must be in place before the app enqueues any work, such as the
        // heartbeat.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @After
    fun loggedOut() = UserManager.logout(app, null, false)

    private fun waitFor(done: () -> Boolean) {
        // Up to 300 rounds of 50 ms looper time and a 10 ms sleep; the AssertionError below fails
        // a condition that never holds.
        repeat(300) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Logs a new account in on the login screen and opens the main screen it starts, in Android's order. */
    private fun logInAndOpenMain(phone: String): Pair<String, MainActivity> {
        val account = BackendServer.createAccount(phone, "pass123", "小明")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        login.get().findViewById<EditText>(R.id.etAccount).setText(account)
        login.get().findViewById<EditText>(R.id.etPassword).setText("pass123")
        login.get().findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        login.get().findViewById<View>(R.id.btnInlineLogin).performClick()
        // peek leaves the intent in place, so it can be taken below to build the main screen.
        waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        // Login is paused before main is created, then stopped and destroyed after, as Android
        // does when one activity starts another.
        login.pause()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        login.stop().destroy()
        return account to main
    }

    @Test
    fun thePushTokenReachesTheBackendWithTheDeviceHeadersAfterLoginAndWhenItChanges() {
        // A broadcast with the vivo push action, sent within the app's package, must leave a
        // non-empty push token saved before any login.
        app.sendBroadcast(Intent("com.vivo.pushclient.action.RECEIVE").setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        val vivoToken = UserManager.getPushToken(app)
        assertTrue(vivoToken.isNotEmpty())

        val (account, _) = logInAndOpenMain("13900000011")
        val device = { BackendServer.db.accounts[account]!!.device }
        waitFor { device()["deviceToken"] == vivoToken }
        // The device map must hold the platform ID, the token and this device's brand, model, app
        // version and OS release.
        assertEquals(mapOf("platformID" to 2, "deviceToken" to vivoToken, "DeviceBrand" to Build.BRAND, "DeviceModel" to Build.MODEL,
            "DeviceVersion" to "1.3.5", "DeviceSystemVersion" to Build.VERSION.RELEASE), device())

        // A second broadcast, with the Xiaomi action, replaces the token, and the backend must
        // then hold the new one.
        app.sendBroadcast(Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.packageName))
        waitFor { device()["deviceToken"] != vivoToken }
        assertEquals(UserManager.getPushToken(app), device()["deviceToken"])
    }

    @Test
    fun theForegroundServiceAndTheHeartbeatRunFromLoginToLogout() {
        val heartbeat = { runBlocking { HeartbeatManager.getInstance().getHeartbeatStatus(app) } }
        val (_, main) = logInAndOpenMain("13900000012")
        // Login starts the foreground service; the intent is used to create and start it, so its
        // foreground notification can be checked.
        val service = shadowOf(app).nextStartedService
        assertEquals(IMForegroundService::class.java.name, service?.component?.className)
        val running = Robolectric.buildService(IMForegroundService::class.java, service).create().startCommand(0, 1).get()
        assertTrue(shadowOf(running).isLastForegroundNotificationAttached)
        // Exactly one heartbeat work item is enqueued while the session lasts.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), heartbeat())

        main.findViewById<View>(R.id.btnSettings).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_logout))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { UserManager.getCurrentUser(app) == null }
        assertEquals(IMForegroundService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        // Logout stops the service and cancels that heartbeat.
        assertEquals(listOf(WorkInfo.State.CANCELLED), heartbeat())
    }

    @Test
    fun clientStatusIsReportedOnlyInASessionAndAgainAfterTheNextLogin() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup()
        // About five seconds of looper time passes with no session while the register screen is
        // open, time enough for any status report to run.
        repeat(100) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        // a report without a session is answered 10401, which would start the login screen over this one
        assertNull(shadowOf(app).nextStartedActivity)
        register.pause().stop().destroy()

        for (phone in listOf("13900000013", "13900000014")) {
            val (account, main) = logInAndOpenMain(phone)
            val status = { BackendServer.db.accounts[account]!!.clientStatus }
            // Every login must report clientStatus 2; the second account checks that a report is
            // sent again after a logout and a new login.
            waitFor { status().isNotEmpty() }
            assertEquals(2, status()["clientStatus"])
            UserManager.logout(main, null, false) // keeps the process, as being kicked offline does
        }
    }
}
