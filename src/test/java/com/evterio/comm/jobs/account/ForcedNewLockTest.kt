package com.evterio.comm.jobs.account

import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.domain.model.LockMethod
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/**
 * J06: when a new local lock is demanded (as after a recovery), the app shows nothing but the
 * forced new lock screen; two different codes are refused, a code typed twice becomes the new
 * lock, the demand ends and the app opens; the next lock takes the new code, not the old one.
 */
class ForcedNewLockTest : AccountAppFixture() {
    @Test
    fun aNewCodeReplacesTheLock() {
        launch()
        signUp("forced.user@mail.example", callsign = "FORCED1", name = "Forced User")
        waitFor("the unlock gate") { onUnlockScreen() }
        enterPin("121212")
        waitFor("the app") { inApp() }

        val passcodes = SecurePasscodeStore(application)
        runBlocking { passcodes.beginForcedChange() }
        waitFor("the forced new lock") { onForceNewLock() }
        type("6-digit lock code", "707070")
        type("Repeat lock code", "717171")
        tapLast("CREATE NEW LOCK")
        waitForLabel("The two PINs do not match")
        type("Repeat lock code", "707070")
        tapLast("CREATE NEW LOCK")
        waitFor("the app after the new lock") { inApp() }
        assertFalse(runBlocking { passcodes.mustChange.first() })
        assertEquals(LockMethod.Pin, runBlocking { activity.settings.settings.first().lockMethod })

        leaveAndReturn()
        waitFor("the lock") { onUnlockScreen() }
        enterPin("121212")
        assertFalse(activity.auth.unlocked.value)
        enterPin("707070")
        waitFor("the app after the new code") { inApp() }
        controller.pause().stop().destroy()
    }
}
