package com.example.dkchat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import server.backend.BackendServer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start (README's start command, not part of the test run): with the backend stand-in up, the launcher
 * activity named in the manifest is launched as Android would, the app's own routing is followed screen by
 * screen, and a PNG of each screen that comes up is saved under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        println("backend: " + BackendServer.start())
        val app = RuntimeEnvironment.getApplication()
        val out = File("target/screens").apply { mkdirs() }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var step = 1
        while (intent != null && step <= 5) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            repeat(30) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(20)
            }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(out, "%02d-%s.png".format(step, type.simpleName))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen ${step}: ${type.name} -> $file")
            // the next screen the app routed to (a repeated start of the same screen is the same screen)
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className != type.name }
            step++
        }
    }
}
