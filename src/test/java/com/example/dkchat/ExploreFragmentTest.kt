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
    fun dkEntryAndAvatarOpenAiChat() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ExploreFragment()).commitNow()

        for (id in listOf(R.id.entryDk, R.id.ivDkAvatar)) {
            activity.findViewById<View>(id).performClick()
            assertEquals(AiChatActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
