// Waits here, outside the test sources, until ProfileFragment and ExploreFragment come off the exclusion list
// with the start path (UserManager, RetrofitClient, MainActivity); then move it to src/test/java.
package com.example.dkchat

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExploreFragmentTest {

    @Test
    fun nearbyEntryOpensNearbyPeople() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ExploreFragment()).commitNow()

        activity.findViewById<View>(R.id.entryNear).performClick()

        assertEquals(NearbyPeopleActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun luckyNumberEntryOpensLuckyNumbers() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ExploreFragment()).commitNow()

        activity.findViewById<View>(R.id.entryWeiXiaMi).performClick()

        assertEquals(LuckyNumberActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
