/*
 * Drives the login, SMS-login, registration, splash, restart, token-rejection and kick-offline
 * flows through the app's real activities under Robolectric, with BackendServer and ImServer
 * answering the network and IM calls. Each test starts logged out, creates its own accounts
 * directly on the servers, types into and clicks views, then polls with waitFor until the expected
 * next activity, toast or SMS code appears. Outcomes are read from UserManager and
 * OpenIMInitializer, and started activities are peeked from the shadow application, so a polled
 * intent is still there for the assertions that follow.
 */
package com.example.dkchat

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.UserInfo
import com.example.dkchat.utils.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import server.backend.BackendServer
import server.im.ImServer
import java.util.concurrent.TimeUnit

/**
 * The start and the account jobs, through the app's own screens, against the backend and IM stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class StartAndAccountTest {
    /**
     * A getter rather than a stored value, so every use reads the application of the Robolectric
     * environment running the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun loggedOut() {
        BackendServer.start()
        // reset follows start so the server is running before the state left by earlier tests is
        // cleared.
        BackendServer.reset()
        // Installs a synchronous test WorkManager for this application, so any WorkManager use by
        // the app code under test finds an instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Logging out first keeps a session saved by an earlier test in the same process from
        // leaking in; idling the main looper next lets posted logout work run before the IM client
        // is initialised again.
        UserManager.logout(app, null, false)
        ShadowLooper.idleMainLooper()
        OpenIMInitializer.init(app)
    }

    /** Runs the main looper, letting the app's network and IM work finish, until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 300 rounds, each advancing the main looper clock by 50 ms and then sleeping 10 ms
        // of real time so other threads can post their results: at most 15 s of looper time and at
        // least 3 s of wall time before the timeout error.
        repeat(300) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Peeks without removing, so repeated checks in waitFor and a later assertion see the same
     * intent; null means nothing was started yet.
     */
    private fun started(): Intent? = shadowOf(app).peekNextStartedActivity()

    private fun startedClass(): String? = started()?.component?.className

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<TextView>(id).performClick()

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views and click listeners exist before the test types and clicks.
     */
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun accountLoginSavesTheSessionAndOpensTheMainScreen() {
        val account = BackendServer.createAccount("13900000001", "pass123", "小明")
        val login = login()
        login.type(R.id.etAccount, account)
        login.type(R.id.etPassword, "pass123")
        login.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        login.click(R.id.btnInlineLogin)

        // Polls because the main screen is only opened after the backend and IM replies are
        // handled; by then the saved user, the login flag and the IM login id must all name the
        // account createAccount returned.
        waitFor { startedClass() == MainActivity::class.java.name }
        assertEquals(account, UserManager.getCurrentUser(app)?.account)
        assertTrue(UserManager.isLoggedIn(app))
        assertEquals(account, OpenIMInitializer.getLoginUserID())
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndSavesNoSession() {
        val account = BackendServer.createAccount("13900000002", "pass123", "小红")
        val login = login()
        login.type(R.id.etAccount, account)
        login.type(R.id.etPassword, "wrong")
        login.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        login.click(R.id.btnInlineLogin)

        // A toast ends the wait; its text must be exactly the server's message, with no user saved
        // and no activity started.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
        assertNull(UserManager.getCurrentUser(app))
        assertNull(started())
    }

    @Test
    fun phoneLoginWithTheSmsCodeTheServerSent() {
        val account = BackendServer.createAccount("13900000003", "pass123", "小刚")
        val login = login()
        // loginToggle switches to the phone form; the code typed later is read back from
        // BackendServer, which records the code it issued for that phone.
        login.click(R.id.loginToggle)
        login.type(R.id.etPhone, "13900000003")
        login.click(R.id.btnSendCode)
        waitFor { BackendServer.smsCodeFor("13900000003") != null }

        login.type(R.id.etCode, BackendServer.smsCodeFor("13900000003")!!)
        login.findViewById<CheckBox>(R.id.cbAgree).isChecked = true
        login.click(R.id.btnPhoneLogin)

        waitFor { startedClass() == MainActivity::class.java.name }
        assertEquals(account, UserManager.getCurrentUser(app)?.account)
        assertEquals("13900000003", UserManager.getCurrentUser(app)?.phoneNumber)
    }

    @Test
    fun anEmptyPhoneNumberIsRefusedBeforeAnyRequest() {
        val login = login()
        login.click(R.id.loginToggle)
        login.click(R.id.btnSendCode)

        // No waitFor here: the empty-number check runs inside the click, before any request, so
        // the toast already exists and the send button must still be enabled.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        assertTrue(login.findViewById<TextView>(R.id.btnSendCode).isEnabled)
    }

    @Test
    fun registrationLogsTheNewAccountIn() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.type(R.id.etRegPhone, "13900000004")
        register.click(R.id.btnRegSendCode)
        waitFor { BackendServer.smsCodeFor("13900000004") != null }

        register.type(R.id.etRegCode, BackendServer.smsCodeFor("13900000004")!!)
        register.type(R.id.etNickname, "新用户")
        register.type(R.id.etRegPassword, "pass123")
        register.type(R.id.etRegConfirmPassword, "pass123")
        register.findViewById<CheckBox>(R.id.cbRegAgree).isChecked = true
        register.findViewById<Button>(R.id.btnRegister).performClick()

        waitFor { startedClass() == MainActivity::class.java.name }
        val user = UserManager.getCurrentUser(app)
        assertNotNull(user)
        // The account id is assigned by the server, so it is read back from the saved user and
        // then compared with the IM login id.
        assertEquals("新用户", user!!.username)
        assertEquals(user.account, OpenIMInitializer.getLoginUserID())
    }

    @Test
    fun splashRoutesToLoginWithoutAUserAndToTheMainScreenWithOne() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Idling two seconds of looper time runs any routing the splash posted within that delay
        // without real waiting; nextStartedActivity removes the intent it returns, and the clear
        // below empties the rest before the second splash.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)

        shadowOf(app).clearNextStartedActivities()
        val account = BackendServer.createAccount("13900000005", "pass123", "老王")
        // A session with a real backend token and IM token, so the second splash finds a logged-in
        // user.
        UserManager.saveUserInfo(app, UserInfo(account = account, imToken = ImServer.issueToken(account),
            token = BackendServer.newSession(account), username = "老王"))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun aRestartLoadsTheAccountThatLoggedInLast() {
        val first = BackendServer.createAccount("13900000011", "pass123", "阿甲")
        val second = BackendServer.createAccount("13900000012", "pass123", "阿乙")
        var token = ""
        // Saves sessions for first, second, then first again, with 50 ms of real time between
        // saves; token ends as the final round's token, which the restart must load rather than
        // the second account's.
        for (account in listOf(first, second, first)) {
            token = BackendServer.newSession(account)
            UserManager.saveUserInfo(app, UserInfo(account = account, imToken = ImServer.issueToken(account), token = token))
            Thread.sleep(50)
        }
        // A restart starts with nothing in memory.
        UserManager::class.java.getDeclaredField("currentUser").apply { isAccessible = true }.set(null, null)
        // With the cached user cleared through reflection on the static field, getCurrentUser has
        // to rebuild the user from what saveUserInfo stored.
        assertEquals(token, UserManager.getCurrentUser(app)?.token)
    }

    @Test
    fun aTokenTheServerRefusesSendsTheUserToTheLoginScreen() {
        val account = BackendServer.createAccount("13900000006", "pass123", "阿杰")
        UserManager.saveUserInfo(app, UserInfo(account = account, imToken = "x", token = "expired", username = "阿杰"))
        // Neither "x" nor "expired" was issued by the servers; the empty callback goes unchecked,
        // and the test waits for the login screen and then expects the saved user gone.
        UserManager.verifyUserToken(app) { }

        waitFor { startedClass() == LoginActivity::class.java.name }
        assertNull(UserManager.getCurrentUser(app))
    }

    @Test
    fun beingKickedOfflineShowsTheKickedOfflineScreen() {
        val account = BackendServer.createAccount("13900000007", "pass123", "小李")
        val imToken = ImServer.issueToken(account)
        UserManager.saveUserInfo(app, UserInfo(account = account, imToken = imToken,
            token = BackendServer.newSession(account), username = "小李"))
        OpenIMInitializer.login(account, imToken)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { OpenIMInitializer.isLoggedIn() }
        // Cleared only after IM reports logged in, so the kicked-offline intent is the only one
        // the wait below can match.
        shadowOf(app).clearNextStartedActivities()

        // Ending the account's IM session on the server must open the kicked-offline screen while
        // MainActivity is left unfinished.
        ImServer.endSession(account)
        waitFor { startedClass() == KickedOfflineActivity::class.java.name }
        assertTrue(!main.isFinishing)
    }
}
