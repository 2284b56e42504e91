package com.evterio.comm.jobs.account

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.app.MainActivity
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
import com.evterio.comm.domain.model.SupabaseAuthState
import com.evterio.comm.feature.auth.AuthViewModel
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.jobs.StandInServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app as Android starts it (the manifest's InRangeApplication with its real component, then
 * MainActivity), pointed at a backend stand-in started before the application exists. The
 * permissions MainActivity asks for are granted beforehand, as after a first run, so no permission
 * dialog is pending when the app leaves the foreground. Helpers read and touch the screen through
 * its semantics, as a user would.
 */
@RunWith(AppStartRunner::class)
abstract class AccountAppFixture {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    internal lateinit var probe: ScreenProbe

    val application: InRangeApplication get() = RuntimeEnvironment.getApplication() as InRangeApplication
    val auth: SupabaseAuthManager get() = (application.realtime as SupabaseRealtimeConnectionManager).auth

    /** Launches MainActivity (with [intent], e.g. a notification's open_destination) and lets it settle. */
    fun launch(intent: Intent? = null) {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        probe = ScreenProbe(activity)
        probe.frames()
    }

    /** The phone is online: its active network offers internet, as SupabaseAuthManager.isOnline asks. */
    fun goOnline() {
        application.getSystemService(ConnectivityManager::class.java)!!.let { manager ->
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        }
    }

    /**
     * Runs Compose's pending measure and layout, as Compose's own test rule does before it reads
     * the screen. Compose remeasures a changed part of the screen (e.g. the unlock screen's
     * keypad, which BoxWithConstraints composes while it is measured) in the next draw, and no
     * draw pass runs under Robolectric, so without this the part stays blank.
     */
    fun layout() {
        roots().flatMap(::composeRoots).filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
    }

    fun labels(): List<String> {
        layout()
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

    /** Creates an account through the app's own auth manager (the account screen's job is J02). */
    fun signUp(email: String, password: String = PASSWORD, callsign: String, name: String): String {
        val result = runBlocking { auth.signUpEmail(email, password, callsign, name) }
        assertTrue("sign-up failed: ${result.exceptionOrNull()}", result.isSuccess)
        assertEquals(SupabaseAuthState.Authenticated, auth.state.value.state)
        return auth.remoteUserId() ?: throw AssertionError("no signed-in user")
    }

    /**
     * The unlock screen's view model (AuthViewModel, made by the activity's Hilt factory over the
     * app's own AuthRepository and passcode store), for tests that press the keys on the view
     * model the keypad calls rather than on the screen ([typePin]).
     */
    fun unlockModel(): AuthViewModel = ViewModelProvider(activity)[AuthViewModel::class.java]

    /** Presses the digits of [pin], as the keypad does; the sixth submits. */
    fun enterPin(pin: String) {
        val model = unlockModel()
        pin.forEach { digit -> model.digit(digit.digitToInt()) }
        waitFor("the PIN checked") { !model.state.value.submitting }
    }

    /** On the unlock screen: taps the app icon when only it shows, then the keys of [pin] on the keypad. */
    fun typePin(pin: String) {
        if ("ANONINCOG // COMMS" !in labels()) tapLast("Unlock")
        waitForLabel("Forgot?")
        pin.forEach { digit -> tapNth(digit.toString(), 0) }
        probe.frames()
    }

    /**
     * On the unlock screen with the pattern as lock method: draws the dots [dots] (0-8, row by
     * row) with one finger on the pattern grid, which stands right above its "No trace lines are
     * shown" line, 228 dp square and centred.
     */
    fun drawPattern(vararg dots: Int) {
        if ("ANONINCOG // COMMS" !in labels()) tapLast("Unlock")
        waitForLabel("No trace lines are shown")
        val root = roots().flatMap(::composeRoots).first()
        val caption = all(root.semanticsOwner.unmergedRootSemanticsNode).first { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "No trace lines are shown" }
        }.boundsInRoot
        val side = 228 * activity.resources.displayMetrics.density
        val left = caption.center.x - side / 2
        val top = caption.top - side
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

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun roots(): List<View> = listOf(activity.window.decorView) +
        org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun labelsOf(node: SemanticsNode) = all(node).flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** Types [text] into the text field labelled [label] (in the activity or an open dialog). */
    fun type(label: String, text: String) {
        layout()
        probe.type(label, text)
    }

    /** Types [text] into the one text field of the open dialog (a field without a label). */
    fun typeInDialog(text: String) {
        layout()
        val dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        val field = dialogs.flatMap(::nodes).singleOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: throw AssertionError("no single text field in the open dialog: ${labels()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        probe.frames()
    }

    /** Taps the last clickable element showing [label] (a button after a chip or title of the same name). */
    fun tapLast(label: String) {
        layout()
        val target = roots().flatMap(::nodes).lastOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && label in labelsOf(it) }
            ?: throw AssertionError("nothing clickable shows \"$label\" in ${labels()}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        probe.frames()
    }

    /** Whether the [index]-th clickable element showing exactly [label] can be tapped now (not disabled). */
    fun enabled(label: String, index: Int = 0): Boolean {
        layout()
        val target = roots().flatMap(::nodes).filter { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                all(node).any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        }.getOrNull(index) ?: return false
        return target.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    /** Taps the [index]-th (from 0, in screen order) clickable element showing exactly [label]. */
    fun tapNth(label: String, index: Int) {
        layout()
        val targets = roots().flatMap(::nodes).filter { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                all(node).any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        }
        val target = targets.getOrNull(index) ?: throw AssertionError("no clickable \"$label\" number $index in ${labels()}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        probe.frames()
    }

    /** The screen a notification or shortcut asks MainActivity to open, once the gates are passed. */
    fun opening(route: String) = Intent(application, MainActivity::class.java).putExtra("open_destination", route)

    /** Signs up, passes the lock with a first PIN and lands where [launch]'s intent pointed. */
    fun signUpAndUnlock(email: String, callsign: String, name: String, pin: String = "202020"): String {
        val userId = signUp(email, callsign = callsign, name = name)
        waitFor("the unlock gate") { onUnlockScreen() }
        enterPin(pin)
        waitFor("the unlocked app") { !onUnlockScreen() && !onAccountScreen() }
        return userId
    }

    companion object {
        const val PASSWORD = "correct-horse-1"
        /** Before the application is created, which reads `comm.endpoint` when it builds its clients. */
        @ClassRule @JvmField val server = StandInServerRule()
        val backend get() = server.backend
    }
}
