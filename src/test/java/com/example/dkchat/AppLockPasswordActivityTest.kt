package com.example.dkchat

import android.app.Activity
import android.widget.TextView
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

@RunWith(RobolectricTestRunner::class)
class AppLockPasswordActivityTest {

    @Before
    fun forgetManagerOfEarlierTest() {
        AppLockManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun Activity.enter(code: String) {
        code.forEach { digit ->
            val id = resources.getIdentifier("btn$digit", "id", packageName)
            findViewById<TextView>(id).performClick()
        }
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    @Test
    fun sixDigitCodeEnteredTwiceIsStoredAndEnablesTheLock() {
        val activity = Robolectric.buildActivity(AppLockPasswordActivity::class.java).setup().get()

        activity.enter("123456")
        assertEquals("请再次输入密码", activity.findViewById<TextView>(R.id.tvPrompt).text.toString())
        activity.enter("123456")

        val manager = AppLockManager.getInstance(RuntimeEnvironment.getApplication())
        assertTrue(manager.isAppLockEnabled())
        assertTrue(manager.verifyPassword("123456"))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun mismatchedConfirmationIsRefusedAndStartsOver() {
        val activity = Robolectric.buildActivity(AppLockPasswordActivity::class.java).setup().get()

        activity.enter("123456")
        activity.enter("654321")

        assertEquals("两次输入的密码不一致，请重试", activity.findViewById<TextView>(R.id.tvPrompt).text.toString())
        assertFalse(AppLockManager.getInstance(RuntimeEnvironment.getApplication()).isAppLockEnabled())
        assertFalse(activity.isFinishing)
    }
}
