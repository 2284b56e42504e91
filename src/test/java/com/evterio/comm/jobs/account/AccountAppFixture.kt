package com.evterio.comm.jobs.account

import android.Manifest
import android.content.Intent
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
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.backend.BackendStandIn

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

    fun labels() = probe.labels()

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
     * app's own AuthRepository and passcode store). Under Robolectric the unlock screen's keypad
     * does not compose once its icon is tapped (the screen turns blank), so the keys are pressed
     * on the view model the keypad calls.
     */
    fun unlockModel(): AuthViewModel = ViewModelProvider(activity)[AuthViewModel::class.java]

    /** Presses the digits of [pin], as the keypad does; the sixth submits. */
    fun enterPin(pin: String) {
        val model = unlockModel()
        pin.forEach { digit -> model.digit(digit.digitToInt()) }
        waitFor("the PIN checked") { !model.state.value.submitting }
    }

    /** Leaves the app (home button) and comes back to it. */
    fun leaveAndReturn() {
        controller.userLeaving().pause().stop()
        probe.frames()
        controller.restart().resume()
        probe.frames()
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
        val field = roots().flatMap(::nodes).filter { it.config.getOrNull(SemanticsActions.SetText) != null && label in labelsOf(it) }
            .minByOrNull { all(it).size } ?: throw AssertionError("no text field \"$label\" in ${labels()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        probe.frames()
    }

    /** Taps the last clickable element showing [label] (a button after a chip or title of the same name). */
    fun tapLast(label: String) {
        val target = roots().flatMap(::nodes).lastOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && label in labelsOf(it) }
            ?: throw AssertionError("nothing clickable shows \"$label\" in ${labels()}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        probe.frames()
    }

    /** Taps the [index]-th (from 0, in screen order) clickable element showing exactly [label]. */
    fun tapNth(label: String, index: Int) {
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
        lateinit var backend: BackendStandIn

        /** Before the application is created, which reads `comm.endpoint` when it builds its clients. */
        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = BackendStandIn.start()
            System.setProperty("comm.endpoint", backend.url)
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            System.clearProperty("comm.endpoint")
            backend.stop()
        }
    }
}
