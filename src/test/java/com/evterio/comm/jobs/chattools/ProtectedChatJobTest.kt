package com.evterio.comm.jobs.chattools

import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.security.PrivacyGesturePoint
import com.evterio.comm.core.security.PrivacyGestureSample
import com.evterio.comm.feature.settings.PrivacyGestureEnrollmentViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * From the start: Ann's locked chat with Bob (see [ChatWithBob]) stays closed on a wrong
 * PIN and opens on her own (the one she unlocks the app with). Her custom reveal gesture, enrolled
 * with that PIN, drawn on the hidden chat's cover opens the way to revealing it; another drawing
 * does not.
 */
@RunWith(AppStartRunner::class)
class ProtectedChatJobTest {
    @get:Rule val chat = ChatWithBob(backend)
    private val stage get() = chat.stage

    /** A zigzag down the screen, as fractions of it; [across] turns it on its side. */
    private fun zigzag(across: Boolean = false): List<Pair<Float, Float>> = (0..30).map { i ->
        val swing = (i % 10).let { if (it <= 5) it else 10 - it } / 5f
        if (across) 0.2f + i * 0.02f to 0.3f + swing * 0.4f else 0.2f + swing * 0.6f to 0.2f + i * 0.02f
    }

    @Test
    fun j20_lockedChatOpensOnlyOnHerPin() {
        val model = chat.chatModel()
        val messages = stage.watch(model.messages)
        val locked = stage.watch(model.protectedAccess)
        val error = stage.watch(model.padlockError)
        stage.bob.send(chat.conversation, "meet at dawn")
        stage.frames { messages.value.any { it.body == "meet at dawn" } }
        model.setLocked(true)
        stage.frames { locked.value && messages.value.isEmpty() }

        model.unlockProtectedChannel("111111")
        stage.frames { error.value != null }
        assertEquals("Incorrect PIN", error.value)
        assertTrue(locked.value && messages.value.isEmpty())

        model.unlockProtectedChannel("482915")
        stage.frames { !locked.value && messages.value.any { it.body == "meet at dawn" } }
        assertEquals(null, error.value)

        // The gesture enrollment screen (its view model; Robolectric cannot draw on its canvas):
        // the same zigzag twice, confirmed with her PIN, becomes the reveal gesture.
        val enrollment = stage.viewModel<PrivacyGestureEnrollmentViewModel>("gesture", "purpose" to "reveal")
        val (width, height) = chat.screenSize()
        val sample = PrivacyGestureSample(listOf(zigzag().map { (x, y) -> PrivacyGesturePoint(x * width, y * height) }))
        enrollment.submitSample(sample)
        enrollment.submitSample(sample)
        enrollment.confirmPin("482915")
        stage.frames { enrollment.state.value.saved }

        // The chat, hidden behind its cover; drawn on the cover, a wrong shape changes nothing...
        chat.showChat { chat.readable().any { "meet at dawn" in it } }
        model.setPrivacyHidden(true)
        stage.frames { chat.readable().none { "meet at dawn" in it } }
        chat.touch(zigzag(across = true))
        // A drawing is judged once no stroke follows it for 520 ms, a delay of real time here.
        Thread.sleep(800)
        repeat(10) { stage.probe.frames() }
        assertFalse("Waiting for an update" in stage.probe.labels())
        // ...her gesture brings up the fake crash notice, the way to the PIN that reveals the chat.
        chat.touch(zigzag())
        stage.frames { "Waiting for an update" in stage.probe.labels() }
        assertTrue(chat.readable().none { "meet at dawn" in it })
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
