/*
 * Checks the daily lucky-number limit. Rolls are stored in shared preferences under a key carrying
 * today's date, so a number rolled before the screen is destroyed is still there when it reopens.
 * Three distinct rolls complete the day, and a fourth only shows a toast.
 */
package com.example.dkchat

import android.content.Context
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LuckyNumberActivityTest {

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("lucky_numbers_prefs", Context.MODE_PRIVATE)
    /**
     * Today's numbers as a list; the key ends in the date as yyyyMMdd, and empty pieces are
     * dropped, so a missing entry gives an empty list.
     */
    private val todayNumbers get() =
        prefs.getString("lucky_nums_csv_" + SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()), "")!!
            .split(",").filter { it.isNotEmpty() }

    @Before
    fun noNumbersYet() {
        // commit writes synchronously, so the screen built next sees no stored numbers.
        prefs.edit().clear().commit()
    }

    private fun LuckyNumberActivity.roll() {
        findViewById<View>(R.id.btnRoll).performClick()
        // Five seconds of looper time lets any delayed work the roll posts finish before the
        // numbers are read.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    }

    private val LuckyNumberActivity.instruction get() = findViewById<TextView>(R.id.tvInstruction).text.toString()

    @Test
    fun threeRollsADayAreKeptAcrossReopeningAndAFourthIsRefused() {
        val first = Robolectric.buildActivity(LuckyNumberActivity::class.java).setup()
        first.get().roll()
        val kept = todayNumbers.single()
        first.pause().stop().destroy()

        val screen = Robolectric.buildActivity(LuckyNumberActivity::class.java).setup().get()
        assertEquals("摇号获取今日幸运数 (1/3)", screen.instruction)
        screen.roll()
        screen.roll()

        val numbers = todayNumbers
        // The number rolled before reopening stays first in the list.
        assertEquals(kept, numbers.first())
        assertEquals(3, numbers.toSet().size)
        assertTrue(numbers.toString(), numbers.all { it.matches(Regex("\\d\\d")) && it.toInt() in 1..99 })
        assertEquals("今日幸运数字已集齐", screen.instruction)

        screen.roll()
        assertEquals("今日幸运数字已集齐", ShadowToast.getTextOfLatestToast())
        assertEquals(numbers, todayNumbers)
    }
}
