package com.evterio.comm.jobs.account

import com.evterio.comm.domain.policy.SessionGate
import com.evterio.comm.domain.policy.SessionGatePolicy
import com.evterio.comm.jobs.typePin
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The app restores its session and gates itself. Signed out it shows the account screen; once
 * signed in it asks for the local lock before anything else; the session is saved, so a new
 * start of the activity comes back to the lock (not to the account screen); the first PIN opens
 * the default root, the chats.
 */
class RestoreSessionTest : AccountAppFixture() {
    @Test
    fun aSavedSessionIsRestoredBehindTheLocalLock() {
        launch()
        waitFor("the account screen") { onAccountScreen() }

        val userId = createAccount("restore.user@mail.example", callsign = "RESTORE1", name = "Restore User")
        assertFalse(inApp())

        val saved = runBlocking { activity.supabase.auth.sessionManager.loadSession() }
        assertEquals(userId, saved?.user?.id)

        controller.pause().stop().destroy()
        launch()
        waitFor("the unlock gate after a new start") { onUnlockScreen() }
        assertFalse(onAccountScreen())
        // Restored from storage: signed in (or offline with the cached session), the same user.
        assertEquals(SessionGate.SignedIn, SessionGatePolicy.resolve(auth.state.value))
        assertEquals(userId, auth.state.value.remoteUserId)

        probe.typePin("246810")
        waitFor("the default root") { inApp() }
        assertTrue("the chats open first: ${labels()}", "CHATS" in labels())
        controller.pause().stop().destroy()
    }
}
