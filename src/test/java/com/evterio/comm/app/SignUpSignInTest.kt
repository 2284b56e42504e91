package com.evterio.comm.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
import com.evterio.comm.domain.model.SupabaseAuthState
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.jobs.StandInServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The app as started from its manifest, pointed at the backend stand-in through `comm.endpoint`:
 * an account is created on the account screen (InRangeAccountViewModel.createAccount), which signs
 * in and leaves the account screen; after the app's own sign-out the same account signs in again
 * with email and password and reaches the next screen once more.
 */
@RunWith(AppStartRunner::class)
class SignUpSignInTest {
    @Test
    fun anAccountCreatedOnTheAccountScreenSignsInAndReachesTheNextScreen() {
        val application = RuntimeEnvironment.getApplication() as InRangeApplication
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val probe = ScreenProbe(activity)
        val auth = (application.realtime as SupabaseRealtimeConnectionManager).auth
        probe.frames { "ANONINCOG ACCOUNT" in probe.labels() }

        probe.tap("CREATE")
        probe.type("Display name", "Ann Tester")
        probe.type("Account ID", "ANNTEST")
        probe.type("Email", "ann.tester@mail.example")
        probe.type("Password", "correct-horse-1")
        probe.frames()
        probe.tap("CREATE ANONINCOG ACCOUNT")
        probe.frames { "ANONINCOG ACCOUNT" !in probe.labels() }
        println("SignUpSignInTest: after sign-up the screen shows ${probe.labels()}")
        assertEquals(SupabaseAuthState.Authenticated, auth.state.value.state)
        val userId = auth.remoteUserId() ?: throw AssertionError("no signed-in user")
        val user = backend.auth.user(userId)
        assertEquals("ann.tester@mail.example", user?.email)

        runBlocking { auth.signOut() }
        probe.frames { "ANONINCOG ACCOUNT" in probe.labels() }
        assertEquals(SupabaseAuthState.AuthenticationFailed, auth.state.value.state)

        probe.type("Email", "ann.tester@mail.example")
        probe.type("Password", "wrong-password")
        probe.frames()
        tapLast(activity.window.decorView, "SIGN IN")
        probe.frames { probe.labels().any { it.startsWith("This email is not set up here yet") } }

        probe.type("Password", "correct-horse-1")
        probe.frames()
        tapLast(activity.window.decorView, "SIGN IN")
        probe.frames { "ANONINCOG ACCOUNT" !in probe.labels() }
        println("SignUpSignInTest: after sign-in the screen shows ${probe.labels()}")
        assertEquals(SupabaseAuthState.Authenticated, auth.state.value.state)
        assertEquals(userId, auth.remoteUserId())
        assertTrue(probe.labels().isNotEmpty())
        println("SignUpSignInTest: the stand-in answered ${backend.requests.toList()}")
        controller.pause().stop().destroy()
    }

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> view.semanticsOwner.unmergedRootSemanticsNode.let { root -> all(root) }
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun labels(node: SemanticsNode) = all(node).flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** Taps the last clickable element showing [label] (the button, after the chip of the same name). */
    private fun tapLast(root: View, label: String) {
        val target = nodes(root).lastOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && label in labels(it) }
            ?: throw AssertionError("nothing clickable shows \"$label\"")
        target.config[SemanticsActions.OnClick].action!!.invoke()
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
