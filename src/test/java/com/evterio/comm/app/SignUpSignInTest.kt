package com.evterio.comm.app

import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
import com.evterio.comm.domain.model.SupabaseAuthState
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.jobs.createAccount
import com.evterio.comm.jobs.signIn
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
 * in and leaves the account screen for the lock; after the app's own sign-out the same account
 * signs in again with email and password (a wrong password is refused with its message) and
 * reaches the lock once more.
 */
@RunWith(AppStartRunner::class)
class SignUpSignInTest {
    @Test
    fun anAccountCreatedOnTheAccountScreenSignsInAndReachesTheNextScreen() {
        val application = RuntimeEnvironment.getApplication() as InRangeApplication
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val probe = ScreenProbe(controller.get())
        val auth = (application.realtime as SupabaseRealtimeConnectionManager).auth

        probe.createAccount("ann.tester@mail.example", "correct-horse-1", "ANNTEST", "Ann Tester")
        probe.frames { "Unlock" in probe.labels() }
        assertEquals(SupabaseAuthState.Authenticated, auth.state.value.state)
        val userId = auth.remoteUserId() ?: throw AssertionError("no signed-in user")
        assertEquals("ann.tester@mail.example", backend.auth.user(userId)?.email)

        // The sign-out itself is tested in SignOutTest, from the profile screen.
        runBlocking { auth.signOut() }
        probe.frames { "ANONINCOG ACCOUNT" in probe.labels() }

        probe.type("Email", "ann.tester@mail.example")
        probe.type("Password", "wrong-password")
        probe.tapLast("SIGN IN")
        probe.frames { probe.labels().any { it.startsWith("This email is not set up here yet") } }
        assertTrue("ANONINCOG ACCOUNT" in probe.labels())

        probe.signIn("ann.tester@mail.example", "correct-horse-1")
        probe.frames { "Unlock" in probe.labels() }
        assertEquals(SupabaseAuthState.Authenticated, auth.state.value.state)
        assertEquals(userId, auth.remoteUserId())
        controller.pause().stop().destroy()
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
