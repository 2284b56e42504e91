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
import standin.backend.rpc.CrossAppRpcs

/**
 * J28 from the start: a Roam trip invite Bob sent Ann shows in her chat with him (see
 * [MessagingStage]); an invite she exchanged with somebody else does not.
 */
@RunWith(AppStartRunner::class)
class RoamInvitesJobTest {
    private lateinit var stage: MessagingStage

    @After fun stopApp() { if (::stage.isInitialized) stage.stop() }

    /** A trip invite [from] sent to [to], as Roam stores it. */
    private fun invite(from: String, to: String, inviter: String, trip: String) {
        val id = UUID.randomUUID().toString()
        backend.db.insert(CrossAppRpcs.ROAM_INVITES, obj(
            "trip_id" to id, "sender_user_id" to from, "recipient_user_id" to to, "inviter_name" to inviter, "trip_name" to trip,
            "destination" to "Jotunheimen", "last_sent_at" to Instant.now().toString(), "join_url" to "https://roam-links.example/roam/?join=$id",
        ))
    }

    @Test
    fun j28_bobsTripInviteShowsInHisChatOnly() {
        stage = MessagingStage(backend).start()
        val channelId = stage.openChatWith(stage.bob)
        invite(stage.annId, UUID.randomUUID().toString(), "Ann Job", "Coast walk")
        invite(stage.bob.id, stage.annId, "Bob Peer", "Ridge trip")
        val chat = stage.viewModel<ChatViewModel>("chat", "channelId" to channelId)
        stage.watch(chat.channelState)
        val invites = stage.watch(chat.roamInvites)
        stage.frames(30) { invites.value.isNotEmpty() }
        val shown = invites.value.single()
        assertEquals(listOf("Ridge trip", "Bob Peer", "Jotunheimen"), listOf(shown.tripName, shown.inviterName, shown.destination))
        assertEquals(false, shown.outgoing)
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
