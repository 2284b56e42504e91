package com.evterio.comm.jobs.calls

import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.core.callhistory.CallDirection
import com.evterio.comm.core.callhistory.CallHistoryRepository
import com.evterio.comm.core.callhistory.CallHistoryStatus
import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.jobs.provided
import com.evterio.comm.jobs.trustEachOther
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * Call history and missed calls: Ann signs in on the account screen and opens the Calls tab
 * from the bottom bar, against the backend stand-in; Bea is an account on the stand-in whose phone
 * records its side of the calls.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallHistoryJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as InRangeApplication

    /** The app's CallHistoryRepository singleton, the one CallsIntegrationAdapter records through. */
    private val history: CallHistoryRepository by lazy { app.provided("callHistoryRepositoryProvider") }

    @Test
    fun j30CallHistoryShowsMissedCallsUntilTheCallsTabIsOpened() {
        val (main, probe) = signInOnAccountScreen(app, ANN_EMAIL, PASSWORD)
        val bea = CallPeer(backend, app, BEA_EMAIL, PASSWORD)
        trustEachOther(app, backend, annId, bea.userId, "Bea")
        // Bea called Ann an hour ago and nobody answered; her phone recorded the call.
        val missed = bea.recordMissedCall(annId, "Ann")

        // The harmless mistake: a connected call without its connect time is refused before it is sent.
        val now = System.currentTimeMillis()
        val answered = UUID.randomUUID().toString()
        val refused = runBlocking {
            history.recordCallsV2Terminal(answered, bea.userId, "Bea", CallDirection.OUTGOING, CallHistoryStatus.CONNECTED, now - 120_000, null, now)
        }
        assertEquals("Connected call requires authoritative connectedAt", refused.exceptionOrNull()?.message)
        assertNull(backend.db.first("voip_call_history") { it.str("call_id") == answered })
        // Ann then called Bea back; they spoke 65 s, and the app records the ended call.
        runBlocking {
            history.recordCallsV2Terminal(answered, bea.userId, "Bea", CallDirection.OUTGOING, CallHistoryStatus.CONNECTED, now - 120_000, now - 115_000, now - 50_000)
        }.getOrThrow()

        // Bea's phone shows both calls from her side.
        val beaSees = (bea.rpc("list_my_voip_call_history_v2") as JsonArray).associate {
            it.jsonObject["call_id"]!!.jsonPrimitive.content to it.jsonObject
        }
        assertEquals("connected", beaSees[answered]!!["status"]!!.jsonPrimitive.content)
        assertEquals("65", beaSees[answered]!!["duration_seconds"]!!.jsonPrimitive.content)
        assertEquals("Ann", beaSees[missed]!!["peer_name"]!!.jsonPrimitive.content)

        // Ann's bottom bar counts the missed call on the Calls tab until she opens it.
        probe.frames { "1" in probe.labels() }
        probe.tap("Calls")
        probe.frames { probe.labels().count { it.startsWith("Missed voice call") || it.startsWith("You called · Voice · 1m 5s") } == 2 }
        // Both rows name Bea, newest first.
        val rows = probe.labels().filter { it.startsWith("Missed voice call") || it.startsWith("You called") }
        assertTrue(rows.toString(), rows[0].startsWith("You called · Voice · 1m 5s") && rows[1].startsWith("Missed voice call"))
        assertEquals(2, probe.labels().count { it == "Bea" })
        // The badge drops, and the server keeps the call seen for Ann's other devices.
        probe.frames {
            "1" !in probe.labels() && runBlocking { history.unseenMissed.first() } == 0 &&
                backend.db.first("voip_call_history") { it.str("call_id") == missed }?.get("seen_by_callee")?.toString() == "true"
        }
        // A refresh keeps it seen.
        probe.tap("Refresh calls")
        probe.frames()
        assertTrue("1" !in probe.labels() && probe.labels().any { it.startsWith("Missed voice call") })
        assertEquals(0, runBlocking { history.unseenMissed.first() })
        main.pause().stop().destroy()
    }

    companion object {
        private const val ANN_EMAIL = "ann.history@mail.example"
        private const val BEA_EMAIL = "bea.history@mail.example"
        private const val PASSWORD = "correct-horse-1"
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
        private lateinit var annId: String

        @BeforeClass
        @JvmStatic
        fun signUpAccounts() {
            annId = CallPeer.signUp(backend, ANN_EMAIL, PASSWORD, "ANNHIST", "Ann")
            CallPeer.signUp(backend, BEA_EMAIL, PASSWORD, "BEAHIST", "Bea")
        }
    }
}
