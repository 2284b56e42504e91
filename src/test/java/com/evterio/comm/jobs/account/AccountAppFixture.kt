package com.evterio.comm.jobs.account

import android.Manifest
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.app.MainActivity
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.jobs.createAccount
import com.evterio.comm.jobs.typePin
import org.junit.ClassRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The app as Android starts it (the manifest's InRangeApplication with its real component, then
 * MainActivity), pointed at a backend stand-in started before the application exists, on a
 * phone-sized screen (the pattern grids and the settings rows fit without scrolling). The
 * permissions MainActivity asks for are granted beforehand, as after a first run, so no
 * permission dialog is pending when the app leaves the foreground. The user signs up on the
 * account screen, types the PIN on the keypad and moves by the bottom bar and the screens' rows
 * (jobs/AccountScreenUser.kt, ScreenProbe); the helpers here do what those lack.
 */
@RunWith(AppStartRunner::class)
@Config(qualifiers = "w360dp-h780dp")
abstract class AccountAppFixture {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    internal lateinit var probe: ScreenProbe

    val application: InRangeApplication get() = RuntimeEnvironment.getApplication() as InRangeApplication
    val auth: SupabaseAuthManager get() = (application.realtime as SupabaseRealtimeConnectionManager).auth

    /** Launches MainActivity (with [intent], e.g. an opened link) and lets it settle. */
    fun launch(intent: Intent? = null) {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        probe = ScreenProbe(activity)
        probe.frames()
    }

    fun labels(): List<String> {
        probe.layout()
        return probe.labels()
    }

    fun waitFor(what: String, until: () -> Boolean) {
        runCatching { probe.frames(until) }.onFailure { throw AssertionError("waiting for $what: ${it.message}") }
    }

    /** Waits until the screen shows [label]. */
    fun waitForLabel(label: String) = waitFor("\"$label\"") { label in labels() }

    fun onAccountScreen() = "ANONINCOG ACCOUNT" in labels()
    fun onUnlockScreen() = "Unlock" in labels() || "ANONINCOG // COMMS" in labels()
    fun onForceNewLock() = "CREATE NEW CODE OR PATTERN" in labels()
    /** The signed-in shell: the bottom bar with its Chats tab. */
    fun inApp() = "Chats" in labels() && !onUnlockScreen()

    /** Creates an account on the account screen's CREATE form; the app then stops at its lock. Returns the new user's id. */
    fun createAccount(email: String, callsign: String, name: String): String {
        probe.createAccount(email, PASSWORD, callsign, name)
        waitFor("the unlock gate") { onUnlockScreen() }
        return backend.auth.userByEmail(email)?.id ?: throw AssertionError("no account for $email")
    }

    /** Creates the account, types a first PIN on the keypad (it becomes the lock) and waits for the app. */
    fun signUpAndUnlock(email: String, callsign: String, name: String, pin: String = "202020"): String {
        val userId = createAccount(email, callsign, name)
        probe.typePin(pin)
        waitFor("the unlocked app") { inApp() }
        return userId
    }

    /** Opens the Settings tab from the bottom bar and then its row [row] (DEVICES, APP LOCK, ...). */
    fun openSettings(row: String? = null) {
        probe.tap("Settings")
        waitForLabel("SETTINGS")
        row?.let { probe.tap(it) }
    }

    /** The profile: Settings' "Home page" toggle adds the Home tab, whose Profile card (further down) has the Profile button. */
    fun openProfile() {
        openSettings()
        waitForLabel("Home page")
        if ("Home" !in labels()) probe.tap("Home page")
        waitForLabel("Home")
        probe.tap("Home")
        waitForLabel("HOME")
        scrollTo("Identity")
        probe.tap("Profile")
        waitForLabel("PROFILE")
    }

    /** Scrolls the screen's list down, as a finger would, until it shows [label] (a lazy list composes only what is in view). */
    fun scrollTo(label: String) {
        repeat(20) {
            if (label in labels()) return
            val list = nodes().filter { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null && it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                .maxByOrNull { all(it).size } ?: return
            list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 400f)
            // The list scrolls animated: about half a second of frames.
            var frames = 0
            probe.frames { ++frames > 30 }
        }
        waitForLabel(label)
    }

    /**
     * Draws the dots [dots] (0-8, row by row) with one finger on the pattern grid, 228 dp square
     * and centred, which stands [gapDp] above the line [caption]: the unlock screen's (its icon
     * tapped first when only it shows) or, with its caption, the forced new lock's.
     */
    fun drawPattern(vararg dots: Int, caption: String = "No trace lines are shown", gapDp: Int = 0) {
        if (caption == "No trace lines are shown" && "ANONINCOG // COMMS" !in labels()) probe.tapLast("Unlock")
        waitForLabel(caption)
        val root = composeRoots(activity.window.decorView).first()
        val bounds = all(root.semanticsOwner.unmergedRootSemanticsNode).first { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == caption }
        }.boundsInRoot
        val density = activity.resources.displayMetrics.density
        val side = 228 * density
        val left = bounds.center.x - side / 2
        val top = bounds.top - gapDp * density - side
        val points = dots.map { dot -> Pair(left + (dot % 3 + 0.5f) * side / 3, top + (dot / 3 + 0.5f) * side / 3) }
        val start = android.os.SystemClock.uptimeMillis()
        var time = start
        fun send(action: Int, x: Float, y: Float) {
            time += 10
            val event = MotionEvent.obtain(start, time, action, x, y, 0)
            root.view.dispatchTouchEvent(event)
            event.recycle()
            probe.frames()
        }
        send(MotionEvent.ACTION_DOWN, points.first().first, points.first().second)
        // Small steps from dot to dot, so the finger passes every dot on the way as a real drag does.
        points.zipWithNext().forEach { (from, to) ->
            (1..10).forEach { step ->
                send(MotionEvent.ACTION_MOVE, from.first + (to.first - from.first) * step / 10, from.second + (to.second - from.second) * step / 10)
            }
        }
        send(MotionEvent.ACTION_UP, points.last().first, points.last().second)
    }

    /** Leaves the app (home button) and comes back to it. */
    fun leaveAndReturn() {
        controller.userLeaving().pause().stop()
        probe.frames()
        controller.restart().resume()
        probe.frames()
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    /** The semantics nodes of the activity and of the open dialogs, laid out. */
    private fun nodes(): List<SemanticsNode> {
        probe.layout()
        return probe.nodes()
    }

    companion object {
        const val PASSWORD = "correct-horse-1"
        /** Before the application is created, which reads `comm.endpoint` when it builds its clients. */
        @ClassRule @JvmField val server = StandInServerRule()
        val backend get() = server.backend
    }
}
