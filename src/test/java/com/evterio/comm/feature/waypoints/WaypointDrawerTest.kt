/*
 * The tests build WaypointDrawerViewModel with a SavedStateHandle that may carry a channelId, a
 * MessageRepository whose "messages" entry answers with timeline, and ChatPreferencesStore.
 * create, search, rename, toggleFavorite and saveReceived update rows and status before they
 * return, so the assertions follow each call with no waiting; only the received list, fed by
 * timeline, needs settle. The limit test also drives WaypointStore directly with its own
 * entitlements, and the drawer then sees the same saved waypoints through SharedPreferences.
 */
package com.evterio.comm.feature.waypoints

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.core.waypoints.CommsWaypoint
import com.evterio.comm.core.waypoints.CurrentBuildWaypointEntitlements
import com.evterio.comm.core.waypoints.SharedPreferencesWaypointPersistence
import com.evterio.comm.core.waypoints.WaypointChatCodec
import com.evterio.comm.core.waypoints.WaypointEntitlementProvider
import com.evterio.comm.core.waypoints.WaypointSaveResult
import com.evterio.comm.core.waypoints.WaypointStore
import com.evterio.comm.domain.model.Message
import com.evterio.comm.domain.model.MessageStatus
import com.evterio.comm.domain.repository.MessageRepository
import com.evterio.comm.feature.settings.settle
import com.evterio.comm.feature.settings.stand
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The waypoint drawer: what it saves, how it searches, and the saved-waypoint limit. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WaypointDrawerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val timeline = MutableStateFlow<List<Message>>(emptyList())

    /**
     * channelId goes into the handle only when it is given: with null, listOfNotNull gives an
     * empty map, and the drawer has no channel.
     */
    private fun drawer(channelId: String? = null) = WaypointDrawerViewModel(
        SavedStateHandle(listOfNotNull(channelId?.let { "channelId" to it }).toMap()),
        context,
        stand<MessageRepository>("messages" to { _ -> timeline }),
        ChatPreferencesStore(context),
    )

    @Test
    fun onlyANamedPointWithinTheGlobeIsSaved() {
        val model = drawer()
        // Each row fails one rule: a blank name, a latitude just above 90, a longitude below -180,
        // a latitude that is no number, and NaN, which parses but is still rejected.
        listOf(
            listOf(" ", "10", "10"),
            listOf("Camp", "90.0001", "10"),
            listOf("Camp", "10", "-180.5"),
            listOf("Camp", "north", "10"),
            listOf("Camp", "NaN", "10"),
        ).forEach { (name, lat, lng) ->
            model.create(name, lat, lng, "", "")
            assertEquals("Enter a name and valid latitude/longitude.", model.status.value)
        }
        assertTrue(model.rows.value.isEmpty())

        // The bounds 90 and -180 are accepted; the name is trimmed to "Camp", the blank category
        // becomes "Saved", and the empty note is stored as null.
        model.create(" Camp ", "90", "-180", " ", "")
        assertEquals("Waypoint saved in Comms.", model.status.value)
        val saved = model.rows.value.single()
        assertEquals("Camp", saved.name)
        assertEquals("Saved", saved.category)
        assertNull(saved.note)
    }

    @Test
    fun searchLooksAtNameCategoryAndNoteAndKeepsFavoritesFirst() {
        val model = drawer()
        model.create("Bravo", "1", "1", "Water", "")
        model.create("alpha", "2", "2", "Camp", "near the RIVER")
        model.create("Charlie", "3", "3", "Camp", "")
        model.toggleFavorite(model.rows.value.first { it.name == "Charlie" })

        // Charlie, created last, leads only because it is the favorite.
        assertEquals(listOf("Charlie", "alpha", "Bravo"), model.rows.value.map { it.name })
        // The query is trimmed and matched without case, so " river " finds alpha through its note
        // "near the RIVER".
        model.search(" river ")
        assertEquals(listOf("alpha"), model.rows.value.map { it.name })
        // "CAMP" matches the category of Charlie and alpha, and the favorite stays first within
        // the results.
        model.search("CAMP")
        assertEquals(listOf("Charlie", "alpha"), model.rows.value.map { it.name })
        // Edits keep the current query applied.
        model.rename(model.rows.value.first().waypointId, "Delta")
        assertEquals(listOf("Delta", "alpha"), model.rows.value.map { it.name })
        model.search("")
        assertEquals(3, model.rows.value.size)
    }

    @Test
    fun theLimitCountsOnlyNewWaypoints() {
        val limited = WaypointStore(
            SharedPreferencesWaypointPersistence(context),
            object : WaypointEntitlementProvider {
                // A limit of 2 lets A and B in and turns C away.
                override fun savedWaypointLimit() = 2
                override fun vaultSyncEnabled() = false
                override fun foldersEnabled() = false
                override fun crossAppHistoryEnabled() = false
            },
        )
        val first = (limited.create("A", 1.0, 1.0) as WaypointSaveResult.Saved).waypoint
        limited.create("B", 2.0, 2.0)
        assertEquals(WaypointSaveResult.Rejected("WAYPOINT_LIMIT_REACHED"), limited.create("C", 3.0, 3.0))
        // Saving a changed copy of A at the limit succeeds, because the limit counts new
        // waypoints, not updates.
        assertTrue(limited.save(first.copy(name = "A2")) is WaypointSaveResult.Saved)

        // This build sets no limit, so the drawer keeps saving.
        assertNull(CurrentBuildWaypointEntitlements.savedWaypointLimit())
        val model = drawer()
        // The five rows are A and B from the store above plus W0, W1 and W2 from the drawer.
        repeat(3) { model.create("W$it", "4", "4", "", "") }
        assertEquals("Waypoint saved in Comms.", model.status.value)
        assertEquals(5, model.rows.value.size)
    }

    @Test
    fun incomingWaypointsAreOfferedOnceUntilSaved() {
        val shared = CommsWaypoint(
            waypointId = "wp-1", name = "Rally", latitude = 5.0, longitude = 6.0,
            createdAtEpochMs = 1, updatedAtEpochMs = 1,
        )
        // Messages default to incoming at time 10; m2 differs from m1 only by its id and time.
        fun message(id: String, body: String, outgoing: Boolean = false, at: Long = 10) =
            Message(id, "chan-1", "ann", body, at, outgoing, MessageStatus.entries.first())
        // m1 and m2 offer the same wp-1, m3 is outgoing and m4 carries no waypoint, so only wp-1
        // is offered, and only once.
        timeline.value = listOf(
            message("m1", WaypointChatCodec.encode(shared)),
            message("m2", WaypointChatCodec.encode(shared), at = 20),
            message("m3", WaypointChatCodec.encode(shared.copy(waypointId = "wp-mine")), outgoing = true),
            message("m4", "plain text"),
        )
        val model = drawer("chan-1")
        // The received list fills from the timeline flow after the model is built, so the test
        // waits for it.
        settle { model.received.value.isNotEmpty() }
        assertEquals(listOf("wp-1"), model.received.value.map { it.payload.waypointId })

        // Saving the payload adds it to rows as "Rally" and withdraws the offer.
        model.saveReceived(model.received.value.single().payload)
        assertTrue(model.received.value.isEmpty())
        assertEquals("Rally", model.rows.value.single().name)
    }
}
