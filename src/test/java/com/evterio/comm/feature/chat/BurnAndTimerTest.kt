/*
 * Sends, burns and timer choices go through ChatFixture's view model and its fake messages, whose
 * sent and burned lists the tests read. Burn-on-leave is checked across the model's lifetime:
 * burnGate holds the burn, the fixture leaves, and then the gate is released. The per-chat default
 * timer is stored through the fixture's chat preferences and copied into a composer state by
 * initDestructTimer.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.evterio.comm.core.settings.ChatPreferences
import com.evterio.comm.domain.model.DestructTimer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Disappearing timers and burn-on-leave: which timer a message gets, and burning after leaving. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BurnAndTimerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val fixture = ChatFixture(context)
    private val vm = fixture.vm
    private val messages = fixture.messages

    @After
    fun close() = fixture.close()

    @Test
    fun aBurnOnLeaveMessageIsSentAsBurnOnReadWhateverTheTimer() {
        // A 24-hour timer combined with burnOnLeave still goes out as OnRead.
        vm.send("secret", DestructTimer.Hours24, burnOnLeave = true)
        settleUntil { messages.sent.isNotEmpty() }
        assertEquals(DestructTimer.OnRead, messages.sent.single().timer)
    }

    @Test
    fun readMessagesBurnAfterTheChatIsLeftEvenThoughItsModelIsGone() {
        val stillBurning = CompletableDeferred<Unit>()
        // Holds the burn in progress, so leaving happens while the burn is running.
        messages.burnGate = stillBurning
        vm.burnMessagesOnLeave()
        // The chat's model is cleared while the burn is still running.
        fixture.leave()
        stillBurning.complete(Unit)
        // Polls for up to five seconds, because the burn finishes only after the gate is released,
        // by which time the model is already gone.
        val deadline = System.currentTimeMillis() + 5_000
        while (messages.burned.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(listOf(CHANNEL_ID), messages.burned)
    }

    @Test
    fun theChatTimerIsStoredForTheChatAndSeedsTheComposer() {
        vm.setDefaultTimer(DestructTimer.Minutes5)
        assertEquals(DestructTimer.Minutes5, fixture.chatPreferences.read(CHANNEL_ID).defaultTimer)

        val composerTimer = mutableStateOf(DestructTimer.Off)
        // Copies the chat's stored defaultTimer into the composer state.
        runBlocking { initDestructTimer(mutableStateOf(fixture.chatPreferences.read(CHANNEL_ID)), composerTimer) }
        assertEquals(DestructTimer.Minutes5, composerTimer.value)
        // A chat that never chose a timer sends without one.
        runBlocking { initDestructTimer(mutableStateOf(ChatPreferences()), composerTimer) }
        assertEquals(DestructTimer.Off, composerTimer.value)
    }
}
