/*
 * Inflates every layout the app's resources define, using the app theme. Where a generated binding
 * class exists, the layout goes through that class so its view lookups run too. The root cause of
 * each failure is collected, so one broken layout does not hide the others.
 */
package com.example.dkchat

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutsInflateTest {

    private fun bindingClass(layout: String): Class<*>? = try {
        // Turns a snake_case layout name into a binding class name, so activity_chat becomes
        // ActivityChatBinding; returns null when no such class exists.
        val name = layout.split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) }
        Class.forName("com.example.dkchat.databinding.${name}Binding")
    } catch (_: ClassNotFoundException) {
        null
    }

    /** Inflates each layout that res/ defines, through its binding class where it has one. */
    @Test
    fun everyLayoutInflatesWithTheAppThemeAndBindsItsViews() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_DKChat)
        val inflater = LayoutInflater.from(context)
        val parent = FrameLayout(context)
        val failures = mutableListOf<String>()
        var inflated = 0
        for (field in Class.forName("com.example.dkchat.R\$layout").fields) {
            val id = field.getInt(null)
            // Fields whose ID does not resolve to an entry of the same name are skipped; a failed
            // lookup counts as not defined.
            val defined = runCatching { context.resources.getResourceEntryName(id) == field.name }.getOrDefault(false)
            if (!defined) continue
            try {
                val binding = bindingClass(field.name)
                if (binding != null) {
                    // The static inflate(inflater, parent, attachToParent) is called with false,
                    // so nothing is added to parent.
                    binding.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
                        .invoke(null, inflater, parent, false)
                } else {
                    inflater.inflate(id, parent, false)
                }
                inflated++
            } catch (e: Throwable) {
                // Reflective invoke wraps errors, so the innermost cause is the one reported.
                val cause = generateSequence(e) { it.cause }.last()
                failures += "${field.name}: $cause"
            }
        }
        assertEquals(emptyList<String>(), failures)
        // A lower bound on the count keeps the test from passing while skipping most layouts.
        assertTrue("only $inflated layouts inflated", inflated >= 85)
    }
}
