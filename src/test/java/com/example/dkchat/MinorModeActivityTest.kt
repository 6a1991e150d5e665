/*
 * Drives the minor-mode screen together with the password screen it starts for a result. Turning
 * the mode on needs a new code entered twice, and turning it off needs the saved code. The outcome
 * is checked both in MinorModeManager and in the status labels. Results are handed back to the
 * minor-mode screen by hand, since the two activities are built separately.
 */
package com.example.dkchat

import android.app.Activity
import android.content.Context
import android.widget.TextView
import com.example.dkchat.utils.MinorModeManager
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MinorModeActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun noMinorMode() {
        // Each test starts with minor mode off, as the first test asserts.
        app.getSharedPreferences("minor_mode_prefs", Context.MODE_PRIVATE).edit().clear().commit()
    }

    private fun Activity.enter(code: String) {
        code.forEach { digit ->
            findViewById<TextView>(resources.getIdentifier("btn$digit", "id", packageName)).performClick()
        }
        // 400 ms of looper time lets delayed handling after the last digit run.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
    }

    @Test
    fun showsTheRestrictionsAndTurnsOnWithANewPasswordEnteredTwice() {
        val screen = Robolectric.buildActivity(MinorModeActivity::class.java).setup().get()
        assertEquals(3, screen.findViewById<android.view.ViewGroup>(R.id.restrictionsContainer).childCount)
        assertEquals("当前状态：未开启", screen.findViewById<TextView>(R.id.tvStatus).text.toString())

        screen.findViewById<TextView>(R.id.btnToggleMode).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(PasswordInputActivity::class.java.name, request.intent.component!!.className)
        assertEquals(PasswordInputActivity.ACTION_ENABLE, request.intent.getStringExtra(PasswordInputActivity.EXTRA_ACTION_TYPE))
        val password = Robolectric.buildActivity(PasswordInputActivity::class.java, request.intent).setup().get()
        password.enter("2580")
        // The second entry confirms the first; only then does the screen finish with RESULT_OK.
        password.enter("2580")
        assertEquals(Activity.RESULT_OK, shadowOf(password).resultCode)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null)

        assertTrue(MinorModeManager.isMinorModeEnabled(app))
        assertTrue(MinorModeManager.verifyPassword(app, "2580"))
        assertEquals("当前状态：已开启", screen.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals("关闭未成年模式", screen.findViewById<TextView>(R.id.btnToggleMode).text.toString())
    }

    @Test
    fun turningOffTakesOnlyTheRightPassword() {
        // Setting a password is enough to turn minor mode on, as the check after the wrong code
        // shows.
        MinorModeManager.setPassword(app, "2580")
        val screen = Robolectric.buildActivity(MinorModeActivity::class.java).setup().get()

        screen.findViewById<TextView>(R.id.btnToggleMode).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(PasswordInputActivity.ACTION_DISABLE, request.intent.getStringExtra(PasswordInputActivity.EXTRA_ACTION_TYPE))
        val password = Robolectric.buildActivity(PasswordInputActivity::class.java, request.intent).setup().get()
        password.enter("1111")
        // A wrong code keeps the password screen open and leaves minor mode on.
        assertFalse(password.isFinishing)
        assertTrue(MinorModeManager.isMinorModeEnabled(app))

        password.enter("2580")
        assertEquals(Activity.RESULT_OK, shadowOf(password).resultCode)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null)

        assertFalse(MinorModeManager.isMinorModeEnabled(app))
        assertEquals("当前状态：未开启", screen.findViewById<TextView>(R.id.tvStatus).text.toString())
    }
}
