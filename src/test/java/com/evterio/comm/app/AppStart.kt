package com.evterio.comm.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.CalendarContract
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.jobs.createAccount
import com.evterio.comm.jobs.goOnline
import com.evterio.comm.jobs.typePin
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.device.CalendarProviderStandIn

/**
 * The README's start command: starts the app as Android would, under Robolectric, against the
 * backend stand-in (stubs/backend), and shows what the screen holds. The manifest's
 * InRangeApplication builds the Hilt component, MainActivity is launched and composes the
 * navigation host. Every frame the window draws is watched; each screen the app passes through
 * ("session", restoring, then "account" when signed out) is printed as its texts and drawn to a
 * PNG in target/app-start/. Then, as a user would, an account is created on the account screen,
 * the app lock's first code is set on the unlock screen, and each main tab is opened by the app's
 * own navigation (the bottom bar; Home once Settings turns the home page on, scrolled to its
 * calendar widget; People from Home's quick-message card), printed and drawn the same way. The
 * phone's calendar is the calendar stand-in (stubs/backend/standin/device), registered before
 * the app starts. Last, what the app recorded in its diagnostics (SafeDiagnostics) is printed.
 * Not named *Test, so `mvn test` leaves it out; it runs when named: `mvn test -Dtest=AppStart`. Native graphics so that the screen is really drawn, on a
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
        // The phone's calendar provider (stubs/backend/standin/device), as CalendarWidgetJobTest
        // registers it: a primary calendar with an event tomorrow, its use allowed earlier.
        val calendar = Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        val tomorrow = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)
        calendar.addEvent(calendar.addCalendar("Personal", CalendarContract.Calendars.CAL_ACCESS_OWNER, primary = true),
            "Dentist", "Main St 4", tomorrow, tomorrow + TimeUnit.MINUTES.toMillis(30))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        RuntimeEnvironment.getApplication().goOnline()
        controller.setup()
        probe.frames { "account" in shown }

        probe.createAccount("zulu.tester@mail.example", "correct-horse-1", "ZULU", "Zulu Tester")
        probe.frames { "Unlock" in probe.labels() }
        show(view, "unlock", probe.labels())
        // The first code typed on the keypad sets the app lock.
        probe.typePin("202020")
        probe.frames { "Chats" in probe.labels() }
        wait(probe)
        for ((label, name) in listOf("Chats" to "chats", "Calls" to "calls", "Community" to "communities", "Settings" to "settings")) {
            probe.tap(label)
            wait(probe)
            show(view, name, probe.labels())
        }
        // Home is a tab only when the home page is on; a new account turns it on in Settings.
        if ("Home" !in probe.labels()) {
            scrollTo(view, probe, "Home page")
            probe.tap("Home page")
        }
        probe.tap("Home")
        // Down to the calendar widget, which reads the phone's calendar, until it shows whole above the bottom bar.
        scrollTo(view, probe, "CALENDAR")
        scroll(view, probe, 400f)
        wait(probe)
        show(view, "home", probe.labels())
        // People has no tab of its own: Home's quick-message card opens it.
        scrollTo(view, probe, "Add a contact", up = true)
        probe.tap("Add a contact")
        wait(probe)
        show(view, "people", probe.labels())
        val diagnostics = (RuntimeEnvironment.getApplication() as InRangeApplication).diagnostics.entries.value
        println("AppStart: the app's diagnostics recorded ${diagnostics.size} entries:")
        diagnostics.forEach { println("AppStart:   $it") }
        controller.pause().stop().destroy()
    }

    /** Lets the screen load for a few seconds, as a user would look at it. */
    private fun wait(probe: ScreenProbe) {
        val until = System.currentTimeMillis() + 4_000
        probe.frames { System.currentTimeMillis() > until }
    }

    /** Scrolls the screen's scrollable list down (or [up]) until it shows [label], as a finger would. */
    private fun scrollTo(root: View, probe: ScreenProbe, label: String, up: Boolean = false) {
        repeat(20) {
            if (label in probe.labels() || !scroll(root, probe, if (up) -600f else 600f)) return
        }
    }

    /** Moves the screen's vertical list by [dy] px, as a finger would; false when there is none. */
    private fun scroll(root: View, probe: ScreenProbe, dy: Float): Boolean {
        val list = probe.nodes(listOf(root)).lastOrNull { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null } ?: return false
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, dy)
        probe.frames()
        return true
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
        /**
         * Before the class, so before Robolectric creates InRangeApplication: the app reads
         * `comm.endpoint` when its component builds the Supabase client.
         */
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend

        @BeforeClass @JvmStatic
        fun showBackend() {
            println("AppStart: backend stand-in at ${backend.url}")
        }
    }
}
