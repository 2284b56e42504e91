package com.evterio.comm.jobs.chattools

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.chat.ChatViewModel
import com.evterio.comm.jobs.messaging.MessagingStage
import java.time.Instant
import java.util.UUID
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.BackendStandIn
import standin.backend.obj
import standin.backend.rpc.SosRpcs

/**
 * J27 from the start: an SOS Bob sent Ann shows in her chat with him (see [MessagingStage]); an
 * SOS from somebody else stays out of that chat.
 */
@RunWith(AppStartRunner::class)
class ContactSosChatJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    /** An SOS [from] sent to [to], as the sending app stores it. */
    private fun sos(from: String, to: String, callsign: String, message: String): String {
        val id = UUID.randomUUID().toString()
        backend.db.insert(SosRpcs.CONTACT_EVENTS, obj(
            "event_id" to id, "sender_user_id" to from, "recipient_user_id" to to, "sender_callsign" to callsign,
            "category" to "Medical", "sub_option" to "Injury", "message" to message, "latitude" to 61.5, "longitude" to 8.25,
            "created_at" to Instant.now().toString(), "expires_at" to Instant.now().plusSeconds(1800).toString(),
        ))
        return id
    }

    @Test
    fun j27_bobsSosShowsInHisChatOnly() {
        stage = MessagingStage(backend).start()
        val channelId = stage.openChatWith(stage.bob)
        // Somebody else's SOS to Ann, which belongs to no chat with Bob.
        sos(UUID.randomUUID().toString(), stage.annId, "CAROL", "Lost near the ridge")
        val chat = stage.viewModel<ChatViewModel>("chat", "channelId" to channelId)
        stage.watch(chat.channelState)
        val alerts = stage.watch(chat.contactSosAlerts)
        val event = sos(stage.bob.id, stage.annId, "BOBPEER", "Fell on the trail")
        stage.frames(30) { alerts.value.any { it.eventId == event } }
        val alert = alerts.value.single()
        assertEquals(listOf("BOBPEER", "Fell on the trail", "Medical"), listOf(alert.senderCallsign, alert.message, alert.category))
        assertEquals(false, alert.outgoing)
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
