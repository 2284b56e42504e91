package com.evterio.comm.jobs.chattools

import com.evterio.comm.jobs.StandInServerRule
import android.content.Intent
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.channels.CreateGroupViewModel
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.backend.obj
import standin.backend.rpc.CrossAppRpcs

/**
 * From the start: a Roam trip invite Bob sent Ann shows in her chat with him (see
 * [ChatWithBob]); an invite she exchanged with somebody else does not. In a group chat with him
 * she connects a Roam join link as the group's trip, and opening it hands the link to the
 * browser.
 */
@RunWith(AppStartRunner::class)
class RoamInvitesJobTest {
    @get:Rule val chat = ChatWithBob(backend)
    private val stage get() = chat.stage

    /** A trip invite [from] sent to [to], as Roam stores it. */
    private fun invite(from: String, to: String, inviter: String, trip: String) {
        val id = UUID.randomUUID().toString()
        backend.db.insert(CrossAppRpcs.ROAM_INVITES, obj(
            "trip_id" to id, "sender_user_id" to from, "recipient_user_id" to to, "inviter_name" to inviter, "trip_name" to trip,
            "destination" to "Jotunheimen", "last_sent_at" to Instant.now().toString(), "join_url" to "https://roam-links.example/roam/?join=$id",
        ))
    }

    @Test
    fun j28_tripInvitesAndGroupTripLinks() {
        invite(stage.annId, UUID.randomUUID().toString(), "Ann Job", "Coast walk")
        invite(stage.bob.id, stage.annId, "Bob Peer", "Ridge trip")
        val invites = stage.watch(chat.chatModel().roamInvites)
        stage.frames(30) { invites.value.isNotEmpty() }
        val shown = invites.value.single()
        assertEquals(listOf("Ridge trip", "Bob Peer", "Jotunheimen"), listOf(shown.tripName, shown.inviterName, shown.destination))
        assertEquals(false, shown.outgoing)

        // A group with Bob (created as the New group screen does); its settings sheet's group
        // trip panel connects a Roam join link, and "Open in trip app" opens it in the browser.
        val create = stage.viewModel<CreateGroupViewModel>("create-group")
        create.create("Ridge crew", "Weekend trip", setOf(stage.bob.id))
        stage.frames { create.createdId.value != null || create.error.value != null }
        assertNull(create.error.value)
        chat.showChat(create.createdId.value!!, tool = "settings") { "Group trip" in chat.readable() }
        chat.tap("Group trip")
        val link = "https://roam-links.example/roam/?join=RIDGE-2026"
        chat.type("Trip name", "Ridge trip")
        chat.type("TripTab web link", link)
        chat.tap("CONNECT TRIP")
        stage.frames { "Invitation link" in chat.readable() }
        chat.tap("Open in trip app")
        val opened = shadowOf(stage.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to link, opened?.action to opened?.dataString)
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
