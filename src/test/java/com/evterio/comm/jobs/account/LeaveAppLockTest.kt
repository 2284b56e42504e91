package com.evterio.comm.jobs.account

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * J07: leaving the app locks it (the PIN is asked on return), except while the app itself has
 * sent the user to an expected outside activity (a picker, the camera, a permission dialog).
 */
class LeaveAppLockTest : AccountAppFixture() {
    @Test
    fun leavingLocksUnlessAnOutsideActivityIsExpected() {
        launch()
        signUp("leave.user@mail.example", callsign = "LEAVE1", name = "Leave User")
        waitFor("the unlock gate") { onUnlockScreen() }
        enterPin("314159")
        waitFor("the app") { inApp() }
        assertTrue(activity.auth.unlocked.value)

        controller.userLeaving().pause().stop()
        assertFalse(activity.auth.unlocked.value)
        controller.restart().resume()
        waitFor("the lock on return") { onUnlockScreen() }
        enterPin("314159")
        waitFor("the app") { inApp() }

        activity.externalActivityGuard.begin()
        controller.userLeaving().pause().stop()
        assertTrue(activity.auth.unlocked.value)
        controller.restart().resume()
        probe.frames()
        assertTrue(inApp())
        assertFalse(activity.externalActivityGuard.isExpected())
        controller.pause().stop().destroy()
    }
}
