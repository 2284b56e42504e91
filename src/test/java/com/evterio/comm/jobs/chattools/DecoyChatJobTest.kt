package com.evterio.comm.jobs.chattools

import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.domain.model.PanicGesture
import com.evterio.comm.feature.settings.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * From the start: with "advanced chat privacy" on, Ann's open chat with Bob (see
 * [ChatWithBob]) shows a cover conversation instead of his messages; a wrong PIN keeps the
 * cover, hers takes it away. The panic gestures Settings configures work on the screen: a triple
 * tap or a two-finger swipe on the message area hides the chat, and the reveal gesture on the
 * cover brings up the fake crash notice (the way to the PIN), not the chat.
 */
@RunWith(AppStartRunner::class)
class DecoyChatJobTest {
    @get:Rule val chat = ChatWithBob(backend)
    private val stage get() = chat.stage

    @Test
    fun j21_privacyCoverHidesTheChatUntilHerPin() {
        val secret = "the cache is under the bridge"
        stage.bob.send(chat.conversation, secret)
        chat.showChat { chat.readable().any { secret in it } }

        // The chat tool's switch, as the screen's model calls it.
        val model = chat.chatModel()
        val reveal = stage.watch(model.privacyRevealState)
        model.setPrivacyHidden(true)
        stage.frames { chat.readable().none { secret in it } }

        model.verifyPrivacyPin("111111")
        stage.frames { reveal.value.error != null }
        assertEquals("Incorrect PIN", reveal.value.error)
        assertTrue(chat.readable().none { secret in it })

        model.verifyPrivacyPin("482915")
        stage.frames { chat.readable().any { secret in it } }

        // Settings: hide with a triple tap, reveal with a two-finger swipe up.
        val settings = stage.viewModel<SettingsViewModel>("settings")
        val privacy = stage.watch(model.privacySettings)
        settings.selectActivationGesture(PanicGesture.TripleTap)
        settings.selectRevealGesture(PanicGesture.TwoFingerSwipeUp)
        stage.frames { privacy.value.panicActivationGesture == PanicGesture.TripleTap && privacy.value.panicDeactivationGesture == PanicGesture.TwoFingerSwipeUp }
        // Three taps on the message area (below Bob's message): the cover goes up.
        repeat(3) { chat.touch(listOf(0.5f to 0.6f)) }
        stage.frames { chat.readable().none { secret in it } }
        // Two fingers swiped up over the cover: the fake crash notice, the chat stays hidden.
        val up = (0..8).map { 0.75f - it * 0.05f }
        chat.touch(up.map { 0.35f to it }, up.map { 0.65f to it })
        stage.frames { "Waiting for an update" in stage.probe.labels() }
        assertTrue(chat.readable().none { secret in it })
        chat.tap("WAIT")
        stage.frames { "Waiting for an update" !in stage.probe.labels() }
        assertTrue(chat.readable().none { secret in it })

        // Revealed with her PIN; hiding set to the two-finger swipe down, which hides it again.
        model.verifyPrivacyPin("482915")
        stage.frames { chat.readable().any { secret in it } }
        settings.selectActivationGesture(PanicGesture.TwoFingerSwipeDown)
        stage.frames { privacy.value.panicActivationGesture == PanicGesture.TwoFingerSwipeDown }
        chat.touch(up.reversed().map { 0.35f to it }, up.reversed().map { 0.65f to it })
        stage.frames { chat.readable().none { secret in it } }
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
