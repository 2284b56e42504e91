package com.evterio.comm.jobs.account

import com.evterio.comm.domain.model.SupabaseAuthState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * "SIGN OUT" on the profile screen (Home's Profile button) ends the session with the
 * backend and sends the app back to the account screen, with nothing signed-in left reachable.
 */
class SignOutTest : AccountAppFixture() {
    @Test
    fun signOutOnTheProfileReturnsToTheAccountScreen() {
        launch()
        waitFor("the account screen") { onAccountScreen() }
        signUpAndUnlock("signout.user@mail.example", "SIGNOUT1", "Sign Out User")
        openProfile()
        waitForLabel("signout.user@mail.example")

        probe.tapLast("SIGN OUT")
        waitFor("the account screen after signing out") { onAccountScreen() }
        assertFalse("Chats" in labels())
        assertEquals(SupabaseAuthState.AuthenticationFailed, auth.state.value.state)
        assertNull(auth.remoteUserId())
        assertTrue(backend.requests.any { it.startsWith("POST /") && it.contains("/auth/v1/logout -> 204") })
        controller.pause().stop().destroy()
    }
}
