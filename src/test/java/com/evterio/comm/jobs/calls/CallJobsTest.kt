package com.evterio.comm.jobs.calls

import android.Manifest
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.ui.CommsCallActivity
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
import com.evterio.comm.feature.callui.UnifiedCallActivity
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.feature.communities.awaitLooper
import com.evterio.comm.jobs.StandInServerRule
import com.evterio.comm.jobs.trustEachOther
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.str

/**
 * A voice call against the backend stand-in, the app started from its manifest with its real Hilt
 * component, signed in on its account screen and driven by taps; the other person of a call runs
 * the app's call stack with their own account ([CallPeer]), and media flows between the two
 * through the WebRTC stand-in's loopback connection.
 */
@RunWith(AppStartRunner::class)
class CallJobsTest {
    private val app get() = RuntimeEnvironment.getApplication() as InRangeApplication

    /** Ann calls Bea from the app, Bea's phone rings and she answers, the call connects and Ann hangs up. */
    @Test
    fun j31_placeAVoiceCallThatThePeerAnswers_thenHangUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (_, main) = signInOnAccountScreen(app, ANN_EMAIL, PASSWORD)
        val bea = CallPeer(backend, app, BEA_EMAIL, PASSWORD)
        runBlocking { bea.coordinator.start() }
        trustEachOther(app, backend, annId, bea.userId, "Bea")

        val auth = (app.realtime as SupabaseRealtimeConnectionManager).auth
        describe = { "auth ${auth.state.value}; requests: ${backend.requests.toList().takeLast(30)}" }
        await("Ann's account ready for calls") { auth.readyForRemoteWork() }
        // Bea had called while Ann was away; Ann calls her back from her row on the Calls tab. The
        // call button opens CommsCallActivity, which the app redirects to its own call screen.
        bea.recordMissedCall(annId, "Ann")
        main.tap("Calls")
        main.frames { "Call Bea" in main.labels() }
        main.tap("Call Bea")
        val library = Robolectric.buildActivity(CommsCallActivity::class.java, startedActivity(app, CommsCallActivity::class.java)).setup()
        val redirected = shadowOf(library.get()).nextStartedActivity
        assertEquals(UnifiedCallActivity::class.java.name, redirected.component?.className)
        val screen = Robolectric.buildActivity(UnifiedCallActivity::class.java, redirected).setup()
        val probe = ScreenProbe(screen.get())
        val runtime = screen.get().runtime
        describe = {
            "Ann: ${auth.state.value} ${runtime.state.value} error=${runtime.runtimeError.value} signaling=${runtime.signalingStatus.value}; " +
                "Bea: ${bea.engine.state.value} signaling=${bea.signaling.status.value}; screen: ${probe.labels()}; " +
                "requests: ${backend.requests.toList().takeLast(40)}"
        }

        await("Bea's phone rings") { bea.engine.state.value.phase == CallPhase.INCOMING_RINGING }
        assertEquals(annId, bea.engine.state.value.peer?.userId)
        probe.frames { "Ringing…" in probe.labels() }

        runBlocking { bea.coordinator.answer() }
        await("both sides connected") {
            runtime.state.value.phase == CallPhase.CONNECTED && bea.engine.state.value.phase == CallPhase.CONNECTED
        }
        probe.frames { probe.labels().any { it.matches(Regex("\\d+:\\d{2}")) } }

        // The End control: its round button shows the symbol, its caption sits beside it.
        assertTrue("End" in probe.labels())
        probe.tap("×")
        await("Bea's side ends too") { bea.engine.state.value.phase in setOf(CallPhase.ENDED, CallPhase.IDLE) }
        await("Ann's side is idle") { runtime.state.value.phase in setOf(CallPhase.ENDED, CallPhase.IDLE) }
        val sent = backend.db.select("calls_v2_signals").map { it.str("message_type") }
        assertTrue(sent.toString(), sent.containsAll(listOf("CALL_INVITE", "SDP_OFFER", "CALL_ACCEPT", "SDP_ANSWER", "CALL_END")))
        // The runtime records the call from its own collector, which may run after the state turned idle.
        await("the call is in Ann's recent calls") { runtime.recentCalls.value.isNotEmpty() }
        assertTrue(runtime.recentCalls.value.first().connected)
        runBlocking { bea.signaling.disconnect() }
        screen.pause().stop().destroy()
    }

    private var describe: () -> String = { "" }

    private fun await(what: String, done: () -> Boolean) = awaitLooper(what, { describe() }, done)

    companion object {
        private const val ANN_EMAIL = "ann.caller@mail.example"
        private const val BEA_EMAIL = "bea.callee@mail.example"
        private const val PASSWORD = "correct-horse-1"
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
        private lateinit var annId: String

        @BeforeClass
        @JvmStatic
        fun signUpAccounts() {
            annId = CallPeer.signUp(backend, ANN_EMAIL, PASSWORD, "ANNCALL", "Ann")
            CallPeer.signUp(backend, BEA_EMAIL, PASSWORD, "BEACALL", "Bea")
        }
    }
}
