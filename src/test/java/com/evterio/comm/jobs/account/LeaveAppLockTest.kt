package com.evterio.comm.jobs.account

import android.app.Activity
import com.evterio.comm.jobs.typePin
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Leaving the app locks it (the PIN is asked on return), as does its icon at the head of the
 * chats, except while the app itself has sent the user to an expected outside activity (here the
 * profile's photo picker).
 */
class LeaveAppLockTest : AccountAppFixture() {
    @Test
    fun leavingLocksUnlessAnOutsideActivityIsExpected() {
        launch()
        signUpAndUnlock("leave.user@mail.example", callsign = "LEAVE1", name = "Leave User", pin = "314159")
        assertTrue(activity.auth.unlocked.value)
        // A pause without a stop (a dialog over the app) locks too; the next leaving locks again.
        controller.pause().resume()
        waitFor("the lock after a pause") { onUnlockScreen() }
        probe.typePin("314159")
        waitFor("the app") { inApp() }

        controller.userLeaving().pause().stop()
        assertFalse(activity.auth.unlocked.value)
        controller.restart().resume()
        waitFor("the lock on return") { onUnlockScreen() }
        assertFalse(inApp())
        probe.typePin("314159")
        waitFor("the app") { inApp() }
        // The app icon at the head of the chats locks it at once.
        probe.tap("Lock app")
        waitFor("the lock from the icon") { onUnlockScreen() }
        probe.typePin("314159")
        waitFor("the app") { inApp() }

        openProfile()
        probe.tap("CHANGE PHOTO")
        val picker = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("the photo picker was not opened")
        controller.userLeaving().pause().stop()
        assertTrue(activity.auth.unlocked.value)
        // Back from the picker (nothing picked): the result comes before the app resumes.
        controller.restart()
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        controller.resume()
        probe.frames()
        assertFalse(onUnlockScreen())
        assertTrue("PROFILE" in labels())
        assertFalse(activity.externalActivityGuard.isExpected())
        controller.pause().stop().destroy()
    }
}
