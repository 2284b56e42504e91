package com.evterio.comm.jobs.calls

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.rememberNavController
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.core.callhistory.CallDirection
import com.evterio.comm.core.callhistory.CallHistoryRepository
import com.evterio.comm.core.callhistory.CallHistoryStatus
import com.evterio.comm.core.callhistory.presentation
import com.evterio.comm.feature.call.CallsScreen
import com.evterio.comm.feature.call.CallsV2ViewModel
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.jobs.groups.GroupsJobRig
import com.evterio.comm.jobs.groups.settle
import java.util.UUID
import javax.inject.Provider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * J30 (call history and missed calls) through the app's own repository, view model and Calls
 * screen from its Hilt component, against the backend stand-in; the other person is an account on
 * the stand-in.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallHistoryJobsTest {
    private val rig = GroupsJobRig(backend)

    @After
    fun close() {
        rig.close()
    }

    /** The app's CallHistoryRepository singleton, the one CallsIntegrationAdapter records through. */
    private val history: CallHistoryRepository by lazy {
        val component = rig.application.generatedComponent()
        val field = component.javaClass.getDeclaredField("callHistoryRepositoryProvider").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(component) as Provider<CallHistoryRepository>).get()
    }

    @Test
    fun j30CallHistoryShowsMissedCallsUntilTheCallsTabIsOpened() {
        rig.signUp("Ann")
        val bea = rig.person("Bea")
        rig.trust(bea)
        val now = System.currentTimeMillis()
        // Bea called Ann an hour ago and nobody answered; her phone recorded the call.
        val missed = UUID.randomUUID().toString()
        rig.rpcAs(bea, "record_calls_v2_history_v1", "p_call_id" to missed, "p_peer_user_id" to rig.me.id, "p_peer_name" to "Ann",
            "p_direction" to "outgoing", "p_outcome" to "missed", "p_started_at_epoch_ms" to now - 3_600_000,
            "p_ended_at_epoch_ms" to now - 3_570_000, "p_call_type" to "voice")

        // The harmless mistake: a connected call without its connect time is refused before it is sent.
        val answered = UUID.randomUUID().toString()
        val refused = runBlocking {
            history.recordCallsV2Terminal(answered, bea.id, "Bea", CallDirection.OUTGOING, CallHistoryStatus.CONNECTED, now - 120_000, null, now)
        }
        assertEquals("Connected call requires authoritative connectedAt", refused.exceptionOrNull()?.message)
        assertNull(backend.db.first("voip_call_history") { it.str("call_id") == answered })
        // Ann then called Bea back; they spoke 65 s, and the app records the ended call.
        runBlocking {
            history.recordCallsV2Terminal(answered, bea.id, "Bea", CallDirection.OUTGOING, CallHistoryStatus.CONNECTED, now - 120_000, now - 115_000, now - 50_000)
        }.getOrThrow()
        assertEquals(1, runBlocking { history.unseenMissed.first() })

        // Bea's phone shows both calls from her side.
        val beaSees = (rig.rpcAs(bea, "list_my_voip_call_history_v2") as JsonArray).associate {
            it.jsonObject["call_id"]!!.jsonPrimitive.content to it.jsonObject
        }
        assertEquals("connected", beaSees[answered]!!["status"]!!.jsonPrimitive.content)
        assertEquals("65", beaSees[answered]!!["duration_seconds"]!!.jsonPrimitive.content)
        assertEquals("Ann", beaSees[missed]!!["peer_name"]!!.jsonPrimitive.content)

        // Ann opens the Calls tab: the list shows both, newest first, and the missed call is seen.
        val vm = rig.viewModel<CallsV2ViewModel>()
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        screen.get().setContent { CallsScreen(rememberNavController(), vm) }
        val probe = ScreenProbe(screen.get())
        probe.frames { "Missed voice call" in probe.labels().joinToString("\n") && "You called · Voice · 1m 5s" in probe.labels().joinToString("\n") }
        assertEquals(listOf(answered, missed), vm.historyEvents.value.map { it.callId })
        assertEquals(listOf("Bea", "Bea"), vm.historyEvents.value.map(vm::displayName))
        assertEquals(listOf("You called · Voice · 1m 5s", "Missed voice call"), vm.historyEvents.value.map { it.presentation().listLabel })
        // The badge drops, and the server keeps the call seen for Ann's other devices.
        settle {
            runBlocking { history.unseenMissed.first() } == 0 &&
                backend.db.first("voip_call_history") { it.str("call_id") == missed }?.get("seen_by_callee")?.toString() == "true"
        }
        // A later refresh keeps it seen.
        vm.refresh()
        settle { !vm.refreshing.value }
        assertTrue(vm.historyEvents.value.single { it.callId == missed }.seen)
        screen.pause().stop().destroy()
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
