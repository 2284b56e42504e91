/*
 * Exercises EmergencyViewModel's shared community SOS state against a server whose RPC answers
 * each test sets, then checks both the model's shared state and the RPC calls the server recorded.
 * state() sets what get_community_sos_state answers. sos() builds the view model and waits until
 * its first load ends. fixAt() gives the location manager a fresh GPS fix. Answers must be set
 * before sos() or before refreshShared(), since the model reads them only while it loads or
 * refreshes. Sending, ending, acknowledging and the reception switch are checked by the arguments
 * recorded for their RPCs.
 */
package com.evterio.comm.feature.emergency

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import com.evterio.comm.domain.repository.EmergencyRepository
import com.evterio.comm.domain.usecase.EmergencyCheckInUseCase
import com.evterio.comm.feature.settings.StandInServer
import com.evterio.comm.feature.settings.settle
import com.evterio.comm.feature.settings.stand
import kotlinx.coroutines.flow.flowOf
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Community SOS: reception, sending within the 5 km radius, ending, and acknowledging. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CommunitySosTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    /**
     * Each checkIn call the repository gets, as its first and second argument; lets a test see a
     * local check-in that never reaches the server.
     */
    private val checkIns = mutableListOf<Pair<String, String>>()

    /**
     * Closes the server after every test, so no answers or recorded calls carry over into the next
     * one.
     */
    @After
    fun stop() = server.close()

    /**
     * Builds a one-row array, quoting the event id or writing JSON null; state(true, "mine") gives
     * [{"receive_enabled":true,"active_event_id":"mine"}].
     */
    private fun state(receive: Boolean, active: String? = null) =
        server.rpc("get_community_sos_state", """[{"receive_enabled":$receive,"active_event_id":${active?.let { "\"$it\"" } ?: "null"}}]""")

    private fun sos(): EmergencyViewModel {
        // checkIns answers with an empty flow, so the model starts with no local history; checkIn
        // appends its two string arguments to checkIns.
        val repository = stand<EmergencyRepository>(
            "checkIns" to { _ -> flowOf(emptyList<Any>()) },
            "checkIn" to { args -> checkIns += args[0] as String to args[1] as String },
        )
        // Waits for the first load to end, so every test starts from the state the server answered
        // with.
        return EmergencyViewModel(repository, EmergencyCheckInUseCase(repository), server.client(), context)
            .also { model -> settle { !model.shared.value.isLoading } }
    }

    private fun fixAt(latitude: Double, longitude: Double) {
        // The model gets a granted fine-location permission, an enabled GPS provider and a last
        // known location, all three set here.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                this.longitude = longitude
                accuracy = 12f
                // Stamped with the current time, so the fix is recent when the model reads it.
                time = System.currentTimeMillis()
            },
        )
    }

    @Test
    fun withReceptionOffNoNearbyEventsAreFetched() {
        state(receive = false)
        val model = sos()
        assertFalse(model.shared.value.receiveEnabled)
        assertTrue(model.shared.value.events.isEmpty())
        // With receive_enabled false, the nearby list RPC is never called at all.
        assertTrue(server.rpcCalls("list_nearby_community_sos").isEmpty())
    }

    @Test
    fun nearbyEventsStayWhenASyncFails() {
        state(receive = true, active = "mine")
        server.rpc("list_nearby_community_sos", """[{"event_id":"e1","sender_callsign":"BRAVO","category":"Red","ack_count":2}]""")
        val model = sos()
        assertEquals("mine", model.shared.value.activeEventId)
        assertEquals(listOf("e1"), model.shared.value.events.map { it.stableId })
        assertEquals(2, model.shared.value.events.single().ackCount)

        // From here the state sync fails with status 500; the refresh must set an error yet keep
        // the event list and the active id from the earlier load.
        server.rpc("get_community_sos_state", "{}", status = 500)
        model.refreshShared()
        settle { model.shared.value.errorMessage != null }
        assertEquals("SOS sync unavailable", model.shared.value.errorMessage)
        assertEquals(listOf("e1"), model.shared.value.events.map { it.stableId })
        assertEquals("mine", model.shared.value.activeEventId)
    }

    @Test
    fun anSosNeedsTheCurrentLocation() {
        state(receive = false)
        val model = sos()
        // No fixAt here, so the location manager has no fix and sending stops before any RPC.
        model.sendShared("Red", "Injured")
        settle { !model.shared.value.isSending }
        assertEquals("Current location unavailable", model.shared.value.errorMessage)
        assertTrue(server.rpcCalls("send_community_sos").isEmpty())
    }

    @Test
    fun anSosGoesToEveryoneWithinFiveKilometres() {
        state(receive = false)
        // The latitude 51.5 comes back below as the string "51.5" in p_latitude.
        fixAt(51.5, -0.12)
        val model = sos()
        model.sendShared("Red", "Injured")
        // Waits for both the recorded call and the end of work, so the error check below sees the
        // finished state.
        settle { server.rpcCalls("send_community_sos").isNotEmpty() && !model.shared.value.working }
        val sent = server.rpcCalls("send_community_sos").single().json
        // 5_000 metres is the 5 km radius.
        assertEquals(JsonPrimitive(5_000), sent["p_radius_m"])
        assertEquals("Red", sent["p_category"]?.jsonPrimitive?.content)
        // Without a separate value, the help needed repeats the message.
        assertEquals("Injured", sent["p_message"]?.jsonPrimitive?.content)
        assertEquals("Injured", sent["p_help_needed"]?.jsonPrimitive?.content)
        // sendShared takes no people count, so one person is sent.
        assertEquals(JsonPrimitive(1), sent["p_people_count"])
        assertEquals("51.5", sent["p_latitude"]?.jsonPrimitive?.content)
        assertNull(model.shared.value.errorMessage)
    }

    @Test
    fun onlyAnActiveSosIsEndedAndHelpIsAcknowledged() {
        state(receive = false)
        val model = sos()
        // No active event is known yet, so endShared sends nothing, while acknowledge sends at
        // once for the id it is given.
        model.endShared()
        model.acknowledge("e2")
        settle { server.rpcCalls("acknowledge_community_sos").isNotEmpty() }
        assertTrue(server.rpcCalls("end_community_sos").isEmpty())
        assertEquals("ACK", server.rpcCalls("acknowledge_community_sos").single().json["p_response"]?.jsonPrimitive?.content)

        // Only after the state names an active event, and a refresh reads it, does endShared send
        // that event's id.
        state(receive = false, active = "mine")
        model.refreshShared()
        settle { model.shared.value.activeEventId == "mine" }
        model.endShared()
        settle { server.rpcCalls("end_community_sos").isNotEmpty() }
        assertEquals("mine", server.rpcCalls("end_community_sos").single().json["p_event_id"]?.jsonPrimitive?.content)
    }

    @Test
    fun turningReceptionOnLoadsTheNearbyList() {
        state(receive = false)
        val model = sos()
        // setReceive only sends the switch; the nearby list is fetched by the next refresh whose
        // state says reception is on.
        model.setReceive(true)
        settle { server.rpcCalls("set_community_sos_receive").isNotEmpty() }
        assertEquals("true", server.rpcCalls("set_community_sos_receive").single().json["p_enabled"]?.jsonPrimitive?.content)

        state(receive = true)
        model.refreshShared()
        settle { server.rpcCalls("list_nearby_community_sos").isNotEmpty() }
    }

    @Test
    fun allSafeIsAPlainLocalCheckIn() {
        state(receive = false)
        val model = sos()
        // An all-safe submit becomes a local repository check-in with a fixed note; no community
        // SOS is sent.
        model.submit("Safe")
        settle { checkIns.isNotEmpty() }
        assertEquals("Safe" to "AnonIncog check-in", checkIns.single())
        assertTrue(server.rpcCalls("send_community_sos").isEmpty())
    }
}
