/*
 * Checks that each explore entry opens its screen: it builds MainActivity, switches to the explore
 * tab, clicks each entry and compares the next started activity with the screen mapped to that
 * entry.
 */
package com.example.dkchat

import android.view.View
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExploreFragmentTest {

    @Test
    fun eachEntryOpensItsScreen() {
        // Sets up WorkManager's test instance before MainActivity is built.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navigation_explore).performClick()

        // Both the DK entry and its avatar lead to AiChatActivity.
        val entries = mapOf(
            R.id.entryNear to NearbyPeopleActivity::class.java,
            R.id.entryDk to AiChatActivity::class.java,
            R.id.ivDkAvatar to AiChatActivity::class.java,
            R.id.entryWeiXiaMi to LuckyNumberActivity::class.java
        )
        for ((id, screen) in entries) {
            main.findViewById<View>(id).performClick()
            // nextStartedActivity consumes started intents in order, so each check sees only the
            // intent its own click caused.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }
}
