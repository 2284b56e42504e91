package com.evterio.comm.jobs.account

import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.domain.model.LockMethod
import com.evterio.comm.jobs.typePin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * When a new local lock is demanded (here from Settings' APP LOCK, "CONFIGURE SELECTED
 * METHOD"; after a recovery), the app shows nothing but the forced new lock screen; two
 * different codes are refused, a code typed twice becomes the new lock, the demand ends and the
 * app opens; the next lock takes the new code, not the old one.
 */
class ForcedNewLockTest : AccountAppFixture() {
    @Test
    fun aNewCodeReplacesTheLock() {
        launch()
        signUpAndUnlock("forced.user@mail.example", callsign = "FORCED1", name = "Forced User", pin = "121212")

        openSettings("APP LOCK")
        probe.tap("CONFIGURE SELECTED METHOD")
        waitFor("the forced new lock") { onForceNewLock() }
        assertTrue(runBlocking { SecurePasscodeStore(application).mustChange.first() })
        assertFalse("Chats" in labels())
        probe.type("6-digit lock code", "707070")
        probe.type("Repeat lock code", "717171")
        probe.tapLast("CREATE NEW LOCK")
        waitForLabel("The two PINs do not match")
        probe.type("Repeat lock code", "707070")
        probe.tapLast("CREATE NEW LOCK")
        waitFor("the app after the new lock") { inApp() }
        assertFalse(runBlocking { SecurePasscodeStore(application).mustChange.first() })
        assertEquals(LockMethod.Pin, runBlocking { activity.settings.settings.first().lockMethod })

        leaveAndReturn()
        waitFor("the lock") { onUnlockScreen() }
        probe.typePin("121212")
        waitForLabel("INCORRECT CODE")
        assertFalse(activity.auth.unlocked.value)
        probe.typePin("707070")
        waitFor("the app after the new code") { inApp() }
        controller.pause().stop().destroy()
    }
}
