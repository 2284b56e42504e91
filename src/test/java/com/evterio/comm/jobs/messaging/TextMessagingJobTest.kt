package com.evterio.comm.jobs.messaging

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.chat.ChatViewModel
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.jobs.StandInServerRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * Live and sent text messages from the start: the app started from its manifest against the backend stand-in, signed in
 * as Ann, with Bob a trusted contact on a second device (see [MessagingStage]); one class per app
 * start, as each class runs in a JVM of its own.
 */
@RunWith(AppStartRunner::class)
class TextMessagingJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    @Test
    fun j10_j11_messagesArriveLiveAndSentTextsReachBobEncrypted() {
        stage = MessagingStage(backend).start()
        val (_, channelId) = stage.openChats(stage.bob)
        val chat = stage.viewModel<ChatViewModel>("chat", "channelId" to channelId)
        val messages = stage.watch(chat.messages)
        chat.send("meet at the north gate", DestructTimer.Off)
        stage.frames { backend.db.first("messages") { it.str("sender_user_id") == stage.annId } != null }
        val sent = backend.db.first("messages") { it.str("sender_user_id") == stage.annId }!!
        assertTrue("the server holds only ciphertext", "north gate" !in sent.toString())
        assertEquals("meet at the north gate", stage.bob.read(sent.str("id")!!))

        stage.bob.send(sent.str("conversation_id")!!, "on my way")
        stage.frames { messages.value.any { it.body == "on my way" && !it.outgoing } }
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
