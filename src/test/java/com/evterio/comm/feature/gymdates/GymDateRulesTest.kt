/*
 * Exercises GymDatesViewModel: creating an invitation, answering it and cancelling it, against a
 * server whose RPC answers each test sets. The people, channel and message repositories are built
 * from lambdas. Contact ann is the one trusted contact, a direct channel is always created, and
 * each chat text sent is recorded in chats; chatFails makes that send fail. Checks go by the
 * arguments recorded for each RPC, the notice and share link the model exposes, and the chat text.
 * created() is the order every creation test follows: call create, wait for it to finish, then
 * report whether the success callback ran.
 */
package com.evterio.comm.feature.gymdates

import android.content.Context
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.repository.ChannelRepository
import com.evterio.comm.domain.repository.MessageRepository
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.feature.settings.StandInServer
import com.evterio.comm.feature.settings.identityManager
import com.evterio.comm.feature.settings.settle
import com.evterio.comm.feature.settings.stand
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Gym dates: what an invitation sends, who hears about it, and what the user is told. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GymDateRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    /**
     * Text of each chat message sent (the second argument of send), in order.
     */
    private val chats = mutableListOf<String>()
    private var chatFails = false
    /**
     * Trusted contact whose remoteUserId, not its id, is what an invitation names as recipient.
     */
    private val ann = InRangeContact(
        id = "ann", deviceId = "d", callsign = "CS-ANN", displayName = "Ann", publicIdentityKey = "",
        keyFingerprint = "", trustStatus = TrustStatus.Trusted, createdAt = 1, remoteUserId = "user-ann",
    )

    @After
    fun stop() = server.close()

    private fun gymDates() = GymDatesViewModel(
        server.client(),
        stand<PeopleRepository>("trustedContacts" to { _ -> flowOf(listOf(ann)) }),
        stand<ChannelRepository>("createDirect" to { _ -> "chan-ann" }),
        stand<MessageRepository>("send" to { args ->
            chats += args[1] as String
            // chatFails decides whether the send fails or succeeds with message id m1.
            if (chatFails) RemoteResult.Failure("OFFLINE", "offline") else RemoteResult.Success("m1")
        }),
        identityManager(context),
    )

    /**
     * done turns true only through create's callback, so a rejected invitation returns false;
     * settle waits until busy is off and the create RPC has been recorded.
     */
    private fun GymDatesViewModel.created(title: String, place: String, at: String?, contact: InRangeContact?): Boolean {
        var done = false
        create(title, place, at, contact) { done = true }
        settle { !busy.value && server.rpcCalls("create_gym_date_v1").isNotEmpty() }
        return done
    }

    @Test
    fun anOpenDateWithoutAPartnerIsSharedByLink() {
        server.rpc("create_gym_date_v1", """{"id":"g1","share_url":"https://comms.example/g1"}""")
        val model = gymDates()
        // Title and place are trimmed before sending: "  Legs  " becomes "Legs" and " Gym 5 "
        // becomes "Gym 5".
        assertTrue(model.created("  Legs  ", " Gym 5 ", null, null))
        val sent = server.rpcCalls("create_gym_date_v1").single().json
        assertEquals("Legs", sent["p_title"]?.jsonPrimitive?.content)
        assertEquals("Gym 5", sent["p_place"]?.jsonPrimitive?.content)
        // The open date is sent as an explicit null, and nobody is invited.
        assertEquals(JsonNull, sent["p_scheduled_at"])
        assertEquals(JsonArray(emptyList()), sent["p_recipients"])
        // Without a partner, no chat is sent, and the notice and share link come from the answer's
        // share_url.
        assertEquals("Invitation created. Share the link with your gym partner.", model.notice.value)
        assertEquals("https://comms.example/g1", model.shareUrl.value)
        assertTrue(chats.isEmpty())
    }

    @Test
    fun aPartnerIsInvitedAndToldInTheirChat() {
        // This answer has no share_url; the link in the chat is built from the id g2 instead.
        server.rpc("create_gym_date_v1", """{"id":"g2"}""")
        val model = gymDates()
        assertTrue(model.created("Legs", "", "2030-05-01T16:30:00Z", ann))
        val sent = server.rpcCalls("create_gym_date_v1").single().json
        assertEquals(JsonArray(listOf(JsonPrimitive("user-ann"))), sent["p_recipients"])
        assertEquals("2030-05-01T16:30:00Z", sent["p_scheduled_at"]?.jsonPrimitive?.content)
        assertEquals("Gym invitation delivered", model.notice.value)
        // The chat text has three lines: "Gym date: " plus the title, the formatted time, then a
        // link carrying the date id.
        val text = chats.single().lines()
        assertEquals("Gym date: Legs", text[0])
        assertEquals(gymDateTime("2030-05-01T16:30:00Z"), text[1])
        assertEquals("https://comms.example/comms/?tab=chats&gymDate=g2", text[2])
    }

    @Test
    fun aFailedChatMessageStillLeavesTheInvitation() {
        server.rpc("create_gym_date_v1", """{"id":"g3"}""")
        // The chat send now fails, but the invitation itself succeeded, so created still returns
        // true.
        chatFails = true
        val model = gymDates()
        assertTrue(model.created("Legs", "Gym 5", null, ann))
        assertEquals(
            "Invitation delivered. The chat message could not be sent; your partner can still accept it in Gym dates.",
            model.notice.value,
        )
        // With no time, the second line reads "Open date" joined with the place by " · ".
        assertEquals("Open date · Gym 5", chats.single().lines()[1])
    }

    @Test
    fun aRejectedInvitationIsNotDone() {
        // A 400 answer rejects the creation; the callback never runs and no share link is kept.
        server.rpc("create_gym_date_v1", """{"message":"scheduled_at must be in the future"}""", status = 400)
        val model = gymDates()
        assertFalse(model.created("Legs", "Gym 5", "2000-01-01T00:00:00Z", null))
        assertEquals(
            "Could not create the invitation. A scheduled date needs a future time and place; choose a trusted contact or share link.",
            model.notice.value,
        )
        assertNull(model.shareUrl.value)
    }

    @Test
    fun answeringAndCancellingReportBack() {
        // A pending invite is declined: p_accept goes out as false and the notice says declined.
        val date = GymDate("g9", "Legs", host_name = "Ann", status = "open", invite_status = "pending")
        val model = gymDates()
        model.respond(date, accept = false)
        settle { model.notice.value == "Invitation declined" }
        val answer = server.rpcCalls("respond_gym_date_v1").single().json
        assertEquals("g9", answer["p_date_id"]?.jsonPrimitive?.content)
        assertEquals("false", answer["p_accept"]?.jsonPrimitive?.content)

        // A 500 answer to cancel_gym_date_v1 leaves the notice asking to retry.
        server.rpc("cancel_gym_date_v1", "{}", status = 500)
        model.cancel(date)
        settle { model.notice.value == "Could not cancel. Please retry." }
    }

    @Test
    fun datesShowInTheDeviceZoneAndBadTimesAsGiven() {
        // gymDateTime returns text it cannot parse unchanged, while a valid instant is reformatted
        // in the device zone and so differs from its input.
        assertEquals("not a time", gymDateTime("not a time"))
        assertTrue(gymDateTime("2030-05-01T16:30:00Z") != "2030-05-01T16:30:00Z")
    }
}
