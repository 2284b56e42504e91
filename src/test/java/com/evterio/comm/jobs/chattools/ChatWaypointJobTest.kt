package com.evterio.comm.jobs.chattools

import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.waypoints.CommsWaypoint
import com.evterio.comm.core.waypoints.WaypointChatCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import standin.backend.str

/**
 * From the start: from the waypoint drawer of her chat with Bob (see [ChatWithBob]), opened by
 * the Waypoints row of the chat's settings sheet, Ann sends a waypoint that Bob's device decodes,
 * and saves the one Bob sent her.
 */
@RunWith(AppStartRunner::class)
class ChatWaypointJobTest {
    @get:Rule val chat = ChatWithBob(backend)
    private val stage get() = chat.stage

    /** What the screen shows, its lazy list laid out first as a drawn frame would. */
    private fun labels(): List<String> = stage.probe.run { layout(); labels() }

    @Test
    fun j29_waypointSentToBobAndHisSaved() {
        stage.openChatSettings(chat.channelId)
        chat.tap("Waypoints")
        stage.frames { "NEW WAYPOINT" in labels() }

        // A latitude off the globe is refused and nothing is stored.
        chat.tap("NEW WAYPOINT")
        chat.type("Name", "Camp")
        chat.type("Latitude", "95.0")
        chat.type("Longitude", "8.25")
        chat.type("Note", "by the lake")
        chat.tap("SAVE")
        assertTrue(labels().toString(), listOf("Enter a name and valid latitude/longitude.", "SAVED · 0").all { it in labels() })

        chat.type("Latitude", "61.5")
        chat.tap("SAVE")
        stage.frames { "Waypoint saved in Comms." in labels() }
        chat.tap("CLOSE")
        stage.frames { "SEND" in labels() }
        chat.tap("SEND")
        stage.frames { "Waypoint sent." in labels() }
        val sent = backend.db.first("messages") { it.str("sender_user_id") == stage.annId }!!
        val atBob = WaypointChatCodec.decode(stage.bob.read(sent.str("id")!!))!!
        assertEquals(listOf("Camp", 61.5, 8.25, "by the lake"), listOf(atBob.name, atBob.latitude, atBob.longitude, atBob.note))

        // Bob shares a waypoint of his; it is offered to Ann, and saved it joins her drawer.
        val now = System.currentTimeMillis()
        stage.bob.send(chat.conversation, WaypointChatCodec.encode(
            CommsWaypoint(waypointId = "bob-spring-1", name = "Spring", latitude = 61.52, longitude = 8.3, createdAtEpochMs = now, updatedAtEpochMs = now),
        ))
        stage.frames(30) { "RECEIVED IN THIS CHAT" in labels() && "Spring" in labels() }
        chat.tap("SAVE")
        stage.frames { "Received waypoint saved in Comms." in labels() }
        assertFalse(labels().toString(), "RECEIVED IN THIS CHAT" in labels())
        assertTrue(labels().toString(), "SAVED · 2" in labels())
        chat.type("Search name, category or note", "Spring")
        stage.frames { listOf("SAVED · 1", "Spring", "61.52000, 8.30000").all { it in labels() } }
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
