package com.evterio.comm.jobs.home

import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.gymdates.GymDatesViewModel
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith

/** Gym dates: an open invitation shared by link, one received and accepted, and a cancel. */
@RunWith(AppStartRunner::class)
class GymDatesJobTest {
    private lateinit var app: HomeJobsApp

    @After
    fun close() {
        if (::app.isInitialized) app.close()
    }

    @Test
    fun j74GymDatesAreCreatedSharedAnsweredAndCancelled() {
        app = HomeJobsApp(backend, "GYMHOST")
        val partner = app.otherUser("LIFTER")
        val gym = app.viewModel<GymDatesViewModel>()
        app.settle { !gym.busy.value }

        // create reports completion through its callback; settle waits both for that and for the
        // new date to reach the list.
        var done = false
        // 86_400 seconds puts the date one day ahead.
        gym.create("Legs", "Downtown gym", Instant.now().plusSeconds(86_400).toString(), null) { done = true }
        app.settle { done && gym.dates.value.isNotEmpty() }
        val mine = gym.dates.value.single()
        assertEquals("Invitation created. Share the link with your gym partner.", gym.notice.value)
        // The share link embeds the new date's id, so it can only be checked after the list holds
        // it.
        assertEquals("https://comms.example/comms/?tab=chats&gymDate=${mine.id}", gym.shareUrl.value)
        assertEquals("host", mine.invite_status)

        // The partner opens the shared link and accepts.
        app.rpcAs(partner, "respond_gym_date_v1", "p_date_id" to mine.id, "p_accept" to true)
        gym.refresh()
        app.settle { gym.dates.value.single().participants.isNotEmpty() }
        assertEquals(listOf("Lifter" to "accepted"), gym.dates.value.single().participants.map { it.name to it.status })

        // A scheduled date in the past is refused.
        gym.create("Late", "Gym", Instant.now().minusSeconds(3_600).toString(), null) {}
        // 3_600 seconds in the past; the refusal shows only as a notice starting with "Could not
        // create".
        app.settle { !gym.busy.value && gym.notice.value?.startsWith("Could not create") == true }

        // An invitation from the partner arrives and is accepted.
        val invited = (app.rpcAs(partner, "create_gym_date_v1", "p_title" to "Cardio", "p_place" to "", "p_scheduled_at" to null,
            "p_recipients" to listOf(app.userId)) as JsonObject)["id"]!!.jsonPrimitive.content
        gym.refresh()
        app.settle { gym.dates.value.any { it.id == invited } }
        val received = gym.dates.value.first { it.id == invited }
        assertEquals("invited" to "Lifter", received.invite_status to received.host_name)
        gym.respond(received, true)
        app.settle { gym.dates.value.firstOrNull { it.id == invited }?.invite_status == "accepted" }

        // Cancelling the host's own date from earlier; settle waits for its status to change.
        gym.cancel(mine)
        app.settle { gym.dates.value.firstOrNull { it.id == mine.id }?.status == "cancelled" }
        assertTrue(gym.notice.value == "Invitation cancelled")
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
