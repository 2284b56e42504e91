/*
 * Sends each DestructTimer through DisappearingMessagePolicy's burnMode and burnSeconds and reads
 * it back through timerFromRemote. Then it checks how remote values the policy does not produce
 * are decoded.
 */
package com.evterio.comm.data.sync

import android.app.Application
import com.evterio.comm.domain.model.DestructTimer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The timer a sender puts on the wire is the timer every receiver reads back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DisappearingMessagePolicyTest {
    @Test fun `every timer survives the wire, and anything unknown reads as off`() {
        DestructTimer.entries.forEach { timer ->
            val mode = DisappearingMessagePolicy.burnMode(timer)
            val seconds = DisappearingMessagePolicy.burnSeconds(timer)
            // Encoding with the two functions and decoding with timerFromRemote must give back the
            // same timer for every entry.
            assertEquals(timer, DisappearingMessagePolicy.timerFromRemote(mode, seconds))
        }
        // The mode is matched regardless of case: "AFTER_SEND" with 300 seconds reads as Minutes5.
        assertEquals(DestructTimer.Minutes5, DisappearingMessagePolicy.timerFromRemote("AFTER_SEND", 300))
        // A seconds value that matches no timer, null seconds and an unknown mode name each fall
        // back to Off.
        assertEquals(DestructTimer.Off, DisappearingMessagePolicy.timerFromRemote("after_read", 42))
        assertEquals(DestructTimer.Off, DisappearingMessagePolicy.timerFromRemote("after_send", null))
        assertEquals(DestructTimer.Off, DisappearingMessagePolicy.timerFromRemote("burn_everything", 30))
    }
}
