/*
 * Checks the call session rules of the coordinator against one CallTestFixture per test. Each test
 * drives Alice's side through coordinator calls (startOutgoing, answer, reject, end), through
 * signals built with fromBob and passed to receive, through media events, and through manual
 * firing of the fixture's timers. It then asserts on four things: the call phase, the order of
 * signal types sent, what the fake media recorded, and the diagnostic events logged for a call id.
 * Timer expiries take effect asynchronously, so those tests poll with eventually; every other step
 * is checked right after the call that causes it.
 */
package com.evterio.comm.calls.api

import com.evterio.comm.calls.api.CallTestFixture.Companion.MEDIA_MS
import com.evterio.comm.calls.api.CallTestFixture.Companion.RING_MS
import com.evterio.comm.calls.api.CallTestFixture.Companion.TURN_SERVER
import com.evterio.comm.calls.api.CallTestFixture.Companion.ice
import com.evterio.comm.calls.api.CallTestFixture.Companion.sdp
import com.evterio.comm.calls.api.CallTestFixture.Companion.taken
import com.evterio.comm.calls.media.CallIcePolicy
import com.evterio.comm.calls.signaling.CallSignalType.CALL_ACCEPT
import com.evterio.comm.calls.signaling.CallSignalType.CALL_BUSY
import com.evterio.comm.calls.signaling.CallSignalType.CALL_END
import com.evterio.comm.calls.signaling.CallSignalType.CALL_INVITE
import com.evterio.comm.calls.signaling.CallSignalType.CALL_REJECT
import com.evterio.comm.calls.signaling.CallSignalType.CALL_RINGING
import com.evterio.comm.calls.signaling.CallSignalType.CALL_TAKEN
import com.evterio.comm.calls.signaling.CallSignalType.CALL_TIMEOUT
import com.evterio.comm.calls.signaling.CallSignalType.ICE_CANDIDATE
import com.evterio.comm.calls.signaling.CallSignalType.SDP_ANSWER
import com.evterio.comm.calls.signaling.CallSignalType.SDP_OFFER
import com.evterio.comm.calls.state.CallPhase
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The call session rules, run through the real coordinator, state engine, signalling guard and
 * transport security on Alice's phone: placing and answering calls, SDP and ICE exchange,
 * hang-up, timeouts, a call taken on another device, and which signals are let through. It runs
 * under Robolectric so that coroutines look up android.os.Build inside the sandbox rather than
 * on the shared class path, where its failed initialisation would break later Android tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CallSessionCoordinatorTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with an idle
     * fixture and no signals sent.
     */
    private val call = CallTestFixture()

    /**
     * Runs after every test, including failed ones, so no fixture is left open when the next test
     * starts.
     */
    @After
    fun stop() = call.close()

    /**
     * Wraps the suspending startOutgoing so it can be called from any test body.
     */
    private fun placeCallToBob() = runBlocking { call.coordinator.startOutgoing(CallPeer("bob", displayName = "Bob")) }

    /**
     * The default ids are the ones later tests pass to diagnosticEvents("call-1").
     */
    private fun ringFromBob(callId: String = "call-1", sessionId: String = "session-1") = runBlocking {
        call.receive(call.fromBob(CALL_INVITE, callId, sessionId))
    }

    // Offer and answer

    @Test
    fun anOutgoingCallInvitesSendsTheOfferAndConnectsOnceBobsDeviceAnswers() = runBlocking {
        // Placing the call sends the invite and the offer in that order, so sent[0] is the invite
        // and sent[1] is the offer.
        placeCallToBob()
        assertEquals(CallPhase.OUTGOING_RINGING, call.phase)
        assertEquals(listOf(CALL_INVITE, SDP_OFFER), call.sentTypes())
        assertEquals("offer-sdp", call.signaling.sent[1].payload["sdp"]?.jsonPrimitive?.content)
        assertEquals("bob", call.signaling.sent[0].recipientUserId)

        // The accept comes before the answer. A call with an applied answer stays CONNECTING until
        // the media reports that it is active.
        call.receive(call.fromBob(CALL_ACCEPT))
        call.receive(call.fromBob(SDP_ANSWER, payload = sdp("answer-sdp")))
        assertEquals(listOf("answer-sdp"), call.media.appliedAnswers)
        assertEquals(CallPhase.CONNECTING, call.phase)
        // Bob's other devices are told which device took the call.
        val takenNotice = call.signaling.sent.single { it.messageType == CALL_TAKEN }
        // A null device id means the taken notice is addressed to Bob as a user, so each of his
        // devices can stop ringing.
        assertNull(takenNotice.recipientDeviceId)

        // Neither ICE nor DTLS alone reaches CONNECTED. Only MediaActive does, and the connect
        // time is stamped from the fixture's clock.
        call.mediaEvent(MediaEvent.IceConnected)
        call.mediaEvent(MediaEvent.DtlsReady)
        assertEquals(CallPhase.CONNECTING, call.phase)
        call.mediaEvent(MediaEvent.MediaActive)
        assertEquals(CallPhase.CONNECTED, call.phase)
        assertEquals(call.now.get(), call.engine.state.value.connectedAtEpochMs)
    }

    @Test
    fun onlyTheAnswerOfTheFirstDeviceToAcceptIsApplied() = runBlocking {
        placeCallToBob()
        // Both answers arrive before any accept, so they are held and nothing is applied yet.
        call.receive(call.fromBob(SDP_ANSWER, payload = sdp("tablet-answer"), device = "bob-tablet"))
        call.receive(call.fromBob(SDP_ANSWER, payload = sdp("phone-answer"), device = "bob-phone"))
        assertTrue("answers wait for an accept", call.media.appliedAnswers.isEmpty())

        // The phone accepts first and wins. Its held answer is then applied, and the tablet's
        // accept and later answer are dropped.
        call.receive(call.fromBob(CALL_ACCEPT, device = "bob-phone"))
        call.receive(call.fromBob(CALL_ACCEPT, device = "bob-tablet"))
        call.receive(call.fromBob(SDP_ANSWER, payload = sdp("late-tablet-answer"), device = "bob-tablet"))

        assertEquals(listOf("phone-answer"), call.media.appliedAnswers)
        assertEquals("bob-phone", call.engine.state.value.peer?.deviceId)
        // Later signals go to the chosen device only.
        call.coordinator.toggleMute()
        call.coordinator.end()
        assertEquals("bob-phone", call.signaling.sent.last { it.messageType == CALL_END }.recipientDeviceId)
    }

    @Test
    fun anIncomingCallRingsAndAnsweringSendsAcceptThenTheAnswerToTheOffer() = runBlocking {
        // An incoming invite is acknowledged with CALL_RINGING alone. No media is accepted until
        // the user answers.
        ringFromBob()
        assertEquals(CallPhase.INCOMING_RINGING, call.phase)
        assertEquals(listOf(CALL_RINGING), call.sentTypes())

        // The offer is already here when the user answers, so answering accepts it at once and
        // sends the accept and then the answer.
        call.receive(call.fromBob(SDP_OFFER, payload = sdp("bob-offer")))
        call.coordinator.answer()

        assertEquals(listOf("bob-offer"), call.media.acceptedOffers)
        assertEquals(listOf(CALL_RINGING, CALL_ACCEPT, SDP_ANSWER), call.sentTypes())
        assertEquals("answer-sdp", call.signaling.sent.last().payload["sdp"]?.jsonPrimitive?.content)
        assertEquals(CallPhase.CONNECTING, call.phase)
    }

    @Test
    fun anAnswerPressedBeforeTheOfferArrivesCompletesWhenItDoes() = runBlocking {
        // Answering with no offer yet sends CALL_ACCEPT and waits in ANSWERING. The SDP answer
        // goes out as soon as the offer arrives.
        ringFromBob()
        call.coordinator.answer()
        assertEquals(CallPhase.ANSWERING, call.phase)
        assertEquals(listOf(CALL_RINGING, CALL_ACCEPT), call.sentTypes())

        call.receive(call.fromBob(SDP_OFFER, payload = sdp("bob-offer")))
        assertEquals(listOf(CALL_RINGING, CALL_ACCEPT, SDP_ANSWER), call.sentTypes())
        assertEquals(CallPhase.CONNECTING, call.phase)
    }

    @Test
    fun answeringIsRefusedUnlessACallIsRinging() = runBlocking {
        // answer throws IllegalArgumentException when no call is ringing, and sends nothing.
        try {
            call.coordinator.answer()
            fail("answered with no incoming call")
        } catch (expected: IllegalArgumentException) {
        }
        assertTrue(call.signaling.sent.isEmpty())
    }

    // Signal validation and ordering

    @Test
    fun signalsThatCameBeforeTheirInviteAreReplayedForItsSessionOnly() = runBlocking {
        // Both offers arrive before any invite, so the phase stays IDLE. When the invite for
        // session-1 comes, only the offer from that session is replayed.
        call.receive(call.fromBob(SDP_OFFER, "call-1", "old-session", payload = sdp("stale-offer")))
        call.receive(call.fromBob(SDP_OFFER, "call-1", "session-1", payload = sdp("bob-offer")))
        assertEquals(CallPhase.IDLE, call.phase)

        ringFromBob("call-1", "session-1")
        call.coordinator.answer()

        assertEquals(listOf("bob-offer"), call.media.acceptedOffers)
    }

    @Test
    fun anEndBeforeTheInviteKeepsThatSessionFromRinging() = runBlocking {
        // An end received before its invite marks that session as ended. The later invite neither
        // rings nor draws a CALL_RINGING.
        call.receive(call.fromBob(CALL_END, "call-1", "session-1"))
        ringFromBob("call-1", "session-1")
        assertEquals(CallPhase.IDLE, call.phase)
        assertTrue(call.signaling.sent.isEmpty())
    }

    @Test
    fun aRepeatedSignalIsHandledOnce() = runBlocking {
        // The same signal object is delivered twice, and only one CALL_RINGING results.
        val invite = call.fromBob(CALL_INVITE, "call-1", "session-1")
        call.receive(invite)
        call.receive(invite)
        assertEquals(listOf(CALL_RINGING), call.sentTypes())
    }

    @Test
    fun signalsFromAnotherSenderAnotherDeviceOrAddressedElsewhereAreIgnored() = runBlocking {
        // Four offers are refused, each for its own reason: wrong sender, wrong device of the
        // right sender, addressed to another of Alice's devices, and already expired (expiresInMs
        // = 0). The answer is left waiting in ANSWERING with no offer accepted.
        ringFromBob()
        call.receive(call.fromBob(SDP_OFFER, payload = sdp("mallory-offer"), sender = "mallory"))
        call.receive(call.fromBob(SDP_OFFER, payload = sdp("tablet-offer"), device = "bob-tablet"))
        call.receive(call.fromBob(SDP_OFFER, payload = sdp("for-my-tablet"), recipientDevice = "alice-tablet"))
        call.receive(call.fromBob(SDP_OFFER, payload = sdp("expired"), expiresInMs = 0))
        call.coordinator.answer()

        assertTrue(call.media.acceptedOffers.isEmpty())
        assertEquals(CallPhase.ANSWERING, call.phase)
        // The filter keeps only rejection and ignore events, and they must appear in the order the
        // offers arrived.
        assertEquals(
            listOf("WRONG_PEER_IGNORED", "WRONG_PEER_DEVICE_IGNORED", "SIGNAL_REJECTED_AUTH", "SIGNAL_REJECTED:EXPIRED"),
            call.diagnosticEvents("call-1").filter { it.endsWith("IGNORED") || it.startsWith("SIGNAL_REJECTED") },
        )
    }

    @Test
    fun anInviteForAnotherCallDuringACallIsAnsweredBusy() = runBlocking {
        // Carol's invite for a second call is answered CALL_BUSY, sent to her under her own call
        // id, and the ringing call-1 is left as it was.
        ringFromBob("call-1", "session-1")
        call.receive(call.fromBob(CALL_INVITE, "call-2", "session-2", sender = "carol", device = "carol-phone"))

        val busy = call.signaling.sent.last()
        assertEquals(CALL_BUSY, busy.messageType)
        assertEquals("carol", busy.recipientUserId)
        assertEquals("call-2", busy.callId)
        assertEquals("call-1", call.engine.state.value.callId)
        assertEquals(CallPhase.INCOMING_RINGING, call.phase)
    }

    // ICE

    @Test
    fun remoteCandidatesWaitForTheAnswerAndOnlyTheChosenDevicesAreApplied() = runBlocking {
        // Remote candidates are held until an answer is applied. Then only those from the device
        // that accepted are applied.
        placeCallToBob()
        call.receive(call.fromBob(ICE_CANDIDATE, payload = ice("phone-candidate"), device = "bob-phone"))
        call.receive(call.fromBob(ICE_CANDIDATE, payload = ice("tablet-candidate"), device = "bob-tablet"))
        assertTrue(call.media.remoteCandidates.isEmpty())

        call.receive(call.fromBob(CALL_ACCEPT, device = "bob-phone"))
        call.receive(call.fromBob(SDP_ANSWER, payload = sdp("answer-sdp"), device = "bob-phone"))
        assertEquals(listOf("phone-candidate"), call.media.remoteCandidates)

        // After the answer, a new candidate from the chosen device is applied at once and appended
        // after the held one.
        call.receive(call.fromBob(ICE_CANDIDATE, payload = ice("later-candidate"), device = "bob-phone"))
        assertEquals(listOf("phone-candidate", "later-candidate"), call.media.remoteCandidates)
    }

    @Test
    fun localCandidatesAreHeldUntilTheAnswerIsSentThenSentInOrder() = runBlocking {
        // Local candidates gathered while ringing are not sent. After answering they follow
        // SDP_ANSWER, in the order they were gathered.
        ringFromBob()
        call.receive(call.fromBob(SDP_OFFER, payload = sdp("bob-offer")))
        call.mediaEvent(MediaEvent.LocalIceCandidate(CandidateType.HOST, "0", 0, "first"))
        call.mediaEvent(MediaEvent.LocalIceCandidate(CandidateType.RELAY, "0", 0, "second"))
        assertEquals(listOf(CALL_RINGING), call.sentTypes())

        call.coordinator.answer()
        assertEquals(listOf(CALL_RINGING, CALL_ACCEPT, SDP_ANSWER, ICE_CANDIDATE, ICE_CANDIDATE), call.sentTypes())
        assertEquals(
            listOf("first", "second"),
            call.signaling.sent.filter { it.messageType == ICE_CANDIDATE }.map { it.payload["candidate"]?.jsonPrimitive?.content },
        )
    }

    @Test
    fun eachCallPreparesMediaWithTheTurnServersAndRelaySettingOfTheIcePolicy() = runBlocking {
        // The first call uses the fixture's default policy and the second uses the policy set
        // below. The prepared list is expected to show relayOnly true and then false, with the
        // TURN_SERVER list in both calls.
        placeCallToBob()
        call.coordinator.end()
        call.icePolicy = { CallIcePolicy(listOf(TURN_SERVER), relayOnly = false) }
        ringFromBob()
        call.receive(call.fromBob(SDP_OFFER, payload = sdp("bob-offer")))
        call.coordinator.answer()

        assertEquals(listOf(true, false), call.media.prepared.map { it.relayOnly })
        assertTrue(call.media.prepared.all { it.iceServers == listOf(TURN_SERVER) })
    }

    @Test
    fun withoutAnIcePolicyNoCallIsPlaced() = runBlocking {
        // The policy lookup fails, and startOutgoing passes the IllegalStateException on before
        // any signal is sent or the phase leaves IDLE.
        call.icePolicy = { throw IllegalStateException("TURN_CREDENTIAL_SERVICE_UNAVAILABLE") }
        try {
            placeCallToBob()
            fail("placed a call without TURN credentials")
        } catch (expected: IllegalStateException) {
        }
        assertTrue(call.signaling.sent.isEmpty())
        assertEquals(CallPhase.IDLE, call.phase)
    }

    // Hang-up

    @Test
    fun hangingUpSendsOneEndClosesMediaAndIgnoresTheSessionAfterwards() = runBlocking {
        // The ids are taken while the call is live, so that a late answer can be addressed to the
        // ended session.
        placeCallToBob()
        val callId = call.callId
        val sessionId = call.sessionId
        // The second end does nothing: it sends no second CALL_END and closes the media only once.
        call.coordinator.end()
        call.coordinator.end()

        assertEquals(CallPhase.IDLE, call.phase)
        assertEquals(1, call.sentTypes().count { it == CALL_END })
        assertEquals(1, call.media.closes)
        call.receive(call.fromBob(SDP_ANSWER, callId, sessionId, payload = sdp("late-answer")))
        assertTrue(call.media.appliedAnswers.isEmpty())
        assertTrue("ENDED_SESSION_IGNORED" in call.diagnosticEvents(callId))
    }

    @Test
    fun bobHangingUpEndsTheCallWithoutAnEndBack() = runBlocking {
        // When Bob ends the call, the media closes and no CALL_END is sent back.
        ringFromBob()
        call.receive(call.fromBob(CALL_END))
        assertEquals(CallPhase.IDLE, call.phase)
        assertEquals(listOf(CALL_RINGING), call.sentTypes())
        assertEquals(1, call.media.closes)
    }

    @Test
    fun decliningSendsARejectAndNoEnd() = runBlocking {
        // Declining a ringing call sends CALL_REJECT in place of CALL_END.
        ringFromBob()
        call.coordinator.reject()
        assertEquals(CallPhase.IDLE, call.phase)
        assertEquals(listOf(CALL_RINGING, CALL_REJECT), call.sentTypes())
    }

    @Test
    fun bobDecliningOrBeingBusyFailsTheCallWithThatReason() = runBlocking {
        // Each call's id is saved before it fails. The second call is placed only after the first
        // has returned to IDLE, and each id must show its own failure reason.
        placeCallToBob()
        val first = call.callId
        call.receive(call.fromBob(CALL_REJECT))
        assertEquals(CallPhase.IDLE, call.phase)
        placeCallToBob()
        val second = call.callId
        call.receive(call.fromBob(CALL_BUSY))

        assertTrue("FAILED:PEER_REJECTED" in call.diagnosticEvents(first))
        assertTrue("FAILED:PEER_BUSY" in call.diagnosticEvents(second))
    }

    // Timeouts

    @Test
    fun anUnansweredCallTimesOutTellsBobAndFails() = runBlocking {
        // The ring timer is registered asynchronously, so eventually waits until it is set with
        // RING_MS before firing it, then waits for IDLE.
        placeCallToBob()
        val callId = call.callId
        call.eventually { call.timers.waiting(RING_MS) }
        call.timers.fire(RING_MS)
        call.eventually { call.phase == CallPhase.IDLE }

        assertEquals(CALL_TIMEOUT, call.sentTypes().last())
        assertTrue("FAILED:CALL_TIMEOUT" in call.diagnosticEvents(callId))
        assertEquals(1, call.media.closes)
    }

    @Test
    fun acceptingStopsTheRingTimerAndStartsTheMediaTimer() = runBlocking {
        // The accept replaces the ring timer with the media timer. Firing RING_MS afterwards
        // changes nothing, and the 100 ms sleep gives a stray expiry time to show before the phase
        // is checked.
        placeCallToBob()
        call.receive(call.fromBob(CALL_ACCEPT))
        call.eventually { call.timers.waiting(MEDIA_MS) }
        call.timers.fire(RING_MS)
        Thread.sleep(100)
        assertEquals(CallPhase.CONNECTING, call.phase)

        val callId = call.callId
        // Only the media timer ends a call that is accepted but still connecting, and it logs
        // MEDIA_TIMEOUT.
        call.timers.fire(MEDIA_MS)
        call.eventually { call.phase == CallPhase.IDLE }
        assertTrue("FAILED:MEDIA_TIMEOUT" in call.diagnosticEvents(callId))
    }

    @Test
    fun theMediaTimerLeavesAConnectedCallAlone() = runBlocking {
        // This call reaches CONNECTED before MEDIA_MS fires, and the sleep confirms that the
        // expiry does not end it.
        placeCallToBob()
        call.receive(call.fromBob(CALL_ACCEPT))
        call.eventually { call.timers.waiting(MEDIA_MS) }
        call.receive(call.fromBob(SDP_ANSWER, payload = sdp("answer-sdp")))
        call.mediaEvent(MediaEvent.IceConnected)
        call.mediaEvent(MediaEvent.DtlsReady)
        call.mediaEvent(MediaEvent.MediaActive)
        call.timers.fire(MEDIA_MS)
        Thread.sleep(100)
        assertEquals(CallPhase.CONNECTED, call.phase)
    }

    @Test
    fun anIceFailureEndsTheCallAsIceFailed() = runBlocking {
        // A media failure ends the call within the same call, with no timer involved, and its
        // reason becomes the failure reason.
        placeCallToBob()
        val callId = call.callId
        call.mediaEvent(MediaEvent.Failed("ICE_FAILED"))
        assertEquals(CallPhase.IDLE, call.phase)
        assertTrue("FAILED:ICE_FAILED" in call.diagnosticEvents(callId))
    }

    // Taken elsewhere

    @Test
    fun aCallAnsweredOnAnotherOfMyDevicesStopsRingingHereWithoutAnEnd() = runBlocking {
        // A taken notice that names alice-phone is treated as this device, per the assertion
        // message, so ringing goes on. One that names alice-tablet stops it and logs
        // ANSWERED_ON_OTHER_DEVICE once, with no CALL_END sent.
        ringFromBob()
        call.receive(call.fromBob(CALL_TAKEN, payload = taken("alice-phone")))
        assertEquals("taken here: keeps ringing", CallPhase.INCOMING_RINGING, call.phase)

        call.receive(call.fromBob(CALL_TAKEN, payload = taken("alice-tablet")))
        assertEquals(CallPhase.IDLE, call.phase)
        assertEquals(listOf(CALL_RINGING), call.sentTypes())
        assertNotNull(call.diagnosticEvents("call-1").singleOrNull { it == "ANSWERED_ON_OTHER_DEVICE" })
    }
}
