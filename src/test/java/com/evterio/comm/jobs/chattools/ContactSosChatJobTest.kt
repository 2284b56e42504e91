package com.evterio.comm.jobs.chattools

import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.app.AppStartRunner
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.obj
import standin.backend.rpc.SosRpcs

/**
 * From the start: an SOS Bob sent Ann shows in her chat with him (see [ChatWithBob]); an
 * SOS from somebody else stays out of that chat.
 */
@RunWith(AppStartRunner::class)
class ContactSosChatJobTest {
    @get:Rule val chat = ChatWithBob(backend)
    private val stage get() = chat.stage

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
        // Somebody else's SOS to Ann, which belongs to no chat with Bob.
        sos(UUID.randomUUID().toString(), stage.annId, "CAROL", "Lost near the ridge")
        val alerts = stage.watch(chat.chatModel().contactSosAlerts)
        val event = sos(stage.bob.id, stage.annId, "BOBPEER", "Fell on the trail")
        stage.frames(30) { alerts.value.any { it.eventId == event } }
        val alert = alerts.value.single()
        assertEquals(listOf("BOBPEER", "Fell on the trail", "Medical"), listOf(alert.senderCallsign, alert.message, alert.category))
        assertEquals(false, alert.outgoing)
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
