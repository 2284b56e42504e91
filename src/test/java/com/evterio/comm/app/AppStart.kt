package com.evterio.comm.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewTreeObserver
import com.evterio.comm.feature.communities.ScreenProbe
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.backend.BackendStandIn

/**
 * The README's start command: starts the app as Android would, under Robolectric, against the
 * backend stand-in (stubs/backend), and shows what the screen holds. The manifest's
 * InRangeApplication builds the Hilt component, MainActivity is launched and composes the
 * navigation host. Every frame the window draws is watched; each screen the app passes through
 * ("session", restoring, then "account" when signed out) is printed as its texts and drawn to a
 * PNG in target/app-start/. Not named *Test, so `mvn test` leaves it out; it runs when named:
 * `mvn test -Dtest=AppStart`. Native graphics so that the screen is really drawn, on a
 * phone-sized screen (360x780 dp, xhdpi).
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AppStart {
    private val out = File(System.getProperty("basedir") ?: ".", "target/app-start")
    private val screens = linkedMapOf("RESTORING ANONINCOG ACCOUNT" to "session", "ANONINCOG ACCOUNT" to "account")

    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = controller.get()
        val probe = ScreenProbe(activity)
        val view = activity.window.decorView
        val shown = mutableSetOf<String>()
        // Called before each frame is drawn, once layout is done: shows each screen at its first frame.
        view.viewTreeObserver.addOnPreDrawListener(ViewTreeObserver.OnPreDrawListener {
            val labels = probe.labels()
            screens.entries.firstOrNull { it.key in labels }?.value
                ?.takeIf { shown.add(it) }
                ?.let { show(view, it, labels) }
            true
        })
        controller.setup()
        probe.frames { "account" in shown }
        controller.pause().stop().destroy()
    }

    /** Prints what the screen shows and draws the window into [name].png. */
    private fun show(view: View, name: String, labels: List<String>) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        out.mkdirs()
        val png = File(out, "$name.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppStart: screen $name shows:")
        labels.forEach { println("AppStart:   $it") }
        println("AppStart: screen $name drawn to $png")
    }

    companion object {
        private lateinit var backend: BackendStandIn

        /**
         * Before the class, so before Robolectric creates InRangeApplication: the app reads
         * `comm.endpoint` when its component builds the Supabase client.
         */
        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = BackendStandIn.start()
            System.setProperty("comm.endpoint", backend.url)
            println("AppStart: backend stand-in at ${backend.url}")
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            System.clearProperty("comm.endpoint")
            backend.stop()
        }
    }
}
