package com.evterio.comm.jobs.chattools

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.chat.ChatViewModel
import com.evterio.comm.jobs.messaging.MessagingStage
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn

/**
 * J20 from the start: Ann's locked chat with Bob (see [MessagingStage]) stays closed on a wrong
 * PIN and opens on her own (the one she unlocks the app with).
 */
@RunWith(AppStartRunner::class)
class ProtectedChatJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    @Test
    fun j20_lockedChatOpensOnlyOnHerPin() {
        stage = MessagingStage(backend).start()
        val channelId = stage.openChatWith(stage.bob)
        val chat = stage.viewModel<ChatViewModel>("chat", "channelId" to channelId)
        val messages = stage.watch(chat.messages)
        val locked = stage.watch(chat.protectedAccess)
        val error = stage.watch(chat.padlockError)
        stage.watch(chat.channelState)
        stage.bob.send(stage.conversationWith(stage.bob), "meet at dawn")
        stage.frames { messages.value.any { it.body == "meet at dawn" } }
        chat.setLocked(true)
        stage.frames { locked.value && messages.value.isEmpty() }

        chat.unlockProtectedChannel("111111")
        stage.frames { error.value != null }
        assertEquals("Incorrect PIN", error.value)
        assertTrue(locked.value && messages.value.isEmpty())

        chat.unlockProtectedChannel("482915")
        stage.frames { !locked.value && messages.value.any { it.body == "meet at dawn" } }
        assertEquals(null, error.value)
    }

    companion object {
        private lateinit var backend: BackendStandIn

        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = BackendStandIn.start()
            System.setProperty("comm.endpoint", backend.url)
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            System.clearProperty("comm.endpoint")
            backend.stop()
        }
    }
}
