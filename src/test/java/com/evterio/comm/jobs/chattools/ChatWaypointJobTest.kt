package com.evterio.comm.jobs.chattools

import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.waypoints.CommsWaypoint
import com.evterio.comm.core.waypoints.WaypointChatCodec
import com.evterio.comm.feature.waypoints.WaypointDrawerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * J29 from the start: from the waypoint drawer of her chat with Bob (see [ChatWithBob]) Ann
 * sends a waypoint that Bob's device decodes, and saves the one Bob sent her.
 */
@RunWith(AppStartRunner::class)
class ChatWaypointJobTest {
    @get:Rule val chat = ChatWithBob(backend)
    private val stage get() = chat.stage

    @Test
    fun j29_waypointSentToBobAndHisSaved() {
        val channelId = chat.channelId
        val drawer = stage.viewModel<WaypointDrawerViewModel>("waypoints", "channelId" to channelId)
        val rows = stage.watch(drawer.rows)
        val received = stage.watch(drawer.received)
        val status = stage.watch(drawer.status)

        // A latitude off the globe is refused and nothing is stored.
        drawer.create("Camp", "95.0", "8.25", "", "")
        assertEquals("Enter a name and valid latitude/longitude.", status.value)
        assertTrue(rows.value.none { it.name == "Camp" })

        drawer.create("Camp", "61.5", "8.25", "", "by the lake")
        val camp = rows.value.single { it.name == "Camp" }
        drawer.send(camp)
        stage.frames { status.value == "Waypoint sent." }
        val sent = backend.db.first("messages") { it.str("sender_user_id") == stage.annId }!!
        val atBob = WaypointChatCodec.decode(stage.bob.read(sent.str("id")!!))!!
        assertEquals(listOf("Camp", 61.5, 8.25, "by the lake"), listOf(atBob.name, atBob.latitude, atBob.longitude, atBob.note))

        // Bob shares a waypoint of his; it is offered to Ann, and saved it joins her drawer.
        val now = System.currentTimeMillis()
        stage.bob.send(chat.conversation, WaypointChatCodec.encode(
            CommsWaypoint(waypointId = "bob-spring-1", name = "Spring", latitude = 61.52, longitude = 8.3, createdAtEpochMs = now, updatedAtEpochMs = now),
        ))
        stage.frames(30) { received.value.any { it.payload.name == "Spring" } }
        drawer.saveReceived(received.value.single { it.payload.name == "Spring" }.payload)
        assertEquals("Received waypoint saved in Comms.", status.value)
        assertTrue(received.value.isEmpty())
        val spring = rows.value.single { it.name == "Spring" }
        assertEquals(61.52 to 8.3, spring.latitude to spring.longitude)
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
