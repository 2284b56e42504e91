/*
 * Tests CallStateReducer.reduce by folding event lists through run, which throws an AssertionError
 * naming the event and phase on any rejection. rejected also requires the Rejected result to carry
 * the unchanged input state. Two snapshots are built per test instance: ringingOut, an outgoing
 * call with its invite sent, and connected, built from it through every media step. Long arguments
 * act as times or epochs, for example MediaActive(50) becoming connectedAtEpochMs.
 */
package com.evterio.comm.calls.state

import com.evterio.comm.calls.api.CallDirection
import com.evterio.comm.calls.api.CallPeer
import com.evterio.comm.calls.api.LocalCallIdentity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The call state machine: which events move a call on, when it counts as connected, how it
 * reconnects, and how it ends and returns to idle.
 */
class CallStateReducerTest {
    private val bob = CallPeer("bob", displayName = "Bob")

    /**
     * Folds from an empty CallSnapshot unless a starting state is given.
     */
    private fun run(vararg events: CallEvent, from: CallSnapshot = CallSnapshot()): CallSnapshot =
        events.fold(from) { state, event ->
            when (val result = CallStateReducer.reduce(state, event)) {
                is TransitionResult.Accepted -> result.snapshot
                is TransitionResult.Rejected -> throw AssertionError("$event rejected in ${state.phase}: ${result.reason}")
            }
        }

    private fun rejected(state: CallSnapshot, event: CallEvent): Boolean {
        val result = CallStateReducer.reduce(state, event)
        // Comparing current with the input confirms that a refused event leaves the snapshot
        // untouched.
        return result is TransitionResult.Rejected && result.current == state
    }

    private val ringingOut = run(
        CallEvent.StartOutgoing("call-1", "session-1", LocalCallIdentity("alice", "alice-phone"), bob, 10),
        CallEvent.SignalingConnected,
        CallEvent.InviteSent,
    )

    /**
     * Accept, both SDPs, ICE and DTLS, then MediaActive(50), whose value becomes
     * connectedAtEpochMs.
     */
    private val connected = run(
        CallEvent.CallAccepted,
        CallEvent.LocalSdpInstalled,
        CallEvent.RemoteSdpInstalled,
        CallEvent.IceConnected,
        CallEvent.DtlsReady,
        CallEvent.MediaActive(50),
        from = ringingOut,
    )

    @Test
    fun anOutgoingCallConnectsInTheStepThatCompletesItsMedia() {
        assertEquals(CallPhase.OUTGOING_RINGING, ringingOut.phase)
        assertEquals(CallDirection.OUTGOING, ringingOut.direction)
        // Every step except MediaActive, to show the phase stays CONNECTING until that last event.
        val almost = run(
            CallEvent.CallAccepted,
            CallEvent.LocalSdpInstalled,
            CallEvent.RemoteSdpInstalled,
            CallEvent.IceConnected,
            CallEvent.DtlsReady,
            from = ringingOut,
        )
        assertEquals(CallPhase.CONNECTING, almost.phase)
        assertEquals(CallPhase.CONNECTED, connected.phase)
        assertEquals(50L, connected.connectedAtEpochMs)
    }

    @Test
    fun anIncomingCallRingsThenAnswersOnlyFromRinging() {
        val ringing = run(CallEvent.IncomingInvite("call-1", "session-1", bob, 10))
        assertEquals(CallPhase.INCOMING_RINGING, ringing.phase)
        assertEquals(CallPhase.ANSWERING, run(CallEvent.AcceptPressed, from = ringing).phase)
        // AcceptPressed is valid only while INCOMING_RINGING, so an outgoing call refuses it.
        assertTrue(rejected(ringingOut, CallEvent.AcceptPressed))
        // A second call cannot start while one is under way.
        assertTrue(rejected(ringing, CallEvent.IncomingInvite("call-2", "session-2", bob, 20)))
        assertTrue(rejected(ringing, CallEvent.StartOutgoing("call-2", "session-2", LocalCallIdentity("alice", "alice-phone"), bob, 20)))
    }

    @Test
    fun theFirstAnsweringDeviceIsKeptAndAnotherIsRefused() {
        val selected = run(CallEvent.RemoteDeviceSelected("bob-phone"), from = ringingOut)
        assertEquals("bob-phone", selected.peer?.deviceId)
        // Selecting the same device again is accepted and yields an equal snapshot; a different or
        // empty device id is refused.
        assertEquals(selected, run(CallEvent.RemoteDeviceSelected("bob-phone"), from = selected))
        assertTrue(rejected(selected, CallEvent.RemoteDeviceSelected("bob-tablet")))
        assertTrue(rejected(ringingOut, CallEvent.RemoteDeviceSelected("")))
    }

    @Test
    fun losingTheTransportReconnectsAndRecoversOnlyWithFullMediaAgain() {
        val lost = run(CallEvent.IceDisconnected, from = connected)
        assertEquals(CallPhase.RECONNECTING, lost.phase)
        // The first IceDisconnected counts as reconnect attempt 1.
        assertEquals(1, lost.reconnectAttempts)
        // Recovery alone is refused; ICE, DTLS and MediaActive must come first, as the next run
        // shows.
        assertTrue(rejected(lost, CallEvent.ReconnectRecovered))
        // SDP cannot change while reconnecting; transport events can.
        assertTrue(rejected(lost, CallEvent.LocalSdpInstalled))
        // MediaActive(90) does not replace connectedAtEpochMs, which stays at 50.
        val back = run(CallEvent.IceConnected, CallEvent.DtlsReady, CallEvent.MediaActive(90), CallEvent.ReconnectRecovered, from = lost)
        assertEquals(CallPhase.CONNECTED, back.phase)
        assertEquals("the first connect time is kept", 50L, back.connectedAtEpochMs)
        val gaveUp = run(CallEvent.ReconnectExhausted(CallFailureReason.NETWORK_LOST), from = lost)
        assertEquals(CallPhase.FAILED, gaveUp.phase)
        assertEquals(CallFailureReason.NETWORK_LOST, gaveUp.failureReason)
    }

    @Test
    fun aNetworkChangeMustBeNewerAndDropsALiveCallIntoReconnecting() {
        // Epoch 3 is newer than the snapshot's epoch, so a connected call drops to RECONNECTING.
        val moved = run(CallEvent.NetworkChanged(3), from = connected)
        assertEquals(CallPhase.RECONNECTING, moved.phase)
        // The same epoch 3 again is not newer and is refused.
        assertTrue(rejected(moved, CallEvent.NetworkChanged(3)))
        // During ringing a newer epoch is accepted but the phase stays OUTGOING_RINGING.
        assertEquals(CallPhase.OUTGOING_RINGING, run(CallEvent.NetworkChanged(1), from = ringingOut).phase)
    }

    @Test
    fun endingGoesThroughEndedOrFailedBackToIdleKeepingTheNetworkEpoch() {
        // Sets network epoch 7 before ending so the reset can be shown to keep it.
        val local = run(CallEvent.EndRequested(100), from = run(CallEvent.NetworkChanged(7), from = connected))
        assertEquals(CallPhase.ENDING, local.phase)
        assertEquals(CallFailureReason.LOCAL_ENDED, local.failureReason)
        // RemoteEnded during ENDING replaces LOCAL_ENDED with REMOTE_ENDED.
        assertEquals(CallFailureReason.REMOTE_ENDED, run(CallEvent.RemoteEnded(101), from = local).failureReason)
        // ResetToIdle is refused until EndCompleted has moved the call out of ENDING.
        assertTrue(rejected(local, CallEvent.ResetToIdle))
        val idle = run(CallEvent.EndCompleted(102), CallEvent.ResetToIdle, from = local)
        // Idle equals a default snapshot in everything except networkEpoch 7.
        assertEquals(CallSnapshot(networkEpoch = 7), idle)
        // The next call keeps that epoch, so an older network change is still refused.
        val next = run(CallEvent.StartOutgoing("call-2", "session-2", LocalCallIdentity("alice", "alice-phone"), bob, 110), from = idle)
        // 5 is older than the kept epoch 7, so it is refused.
        assertTrue(rejected(next, CallEvent.NetworkChanged(5)))
        // An idle snapshot refuses both EndRequested and Fail, as there is no call to end.
        assertTrue(rejected(idle, CallEvent.EndRequested(103)))
        assertTrue(rejected(idle, CallEvent.Fail(CallFailureReason.INTERNAL_ERROR, 103)))

        // Fail moves a ringing call to FAILED with its reason; EndCompleted then moves it to
        // ENDED.
        val failed = run(CallEvent.Fail(CallFailureReason.CALL_TIMEOUT, 200), from = ringingOut)
        assertEquals(CallPhase.FAILED, failed.phase)
        assertEquals(CallPhase.ENDED, run(CallEvent.EndCompleted(201), from = failed).phase)
    }

    @Test
    fun muteTogglesOnlyDuringALiveCall() {
        // MuteToggled is accepted in CONNECTED and leaves muted set, but is refused while ringing.
        assertTrue(run(CallEvent.MuteToggled, from = connected).muted)
        assertTrue(rejected(ringingOut, CallEvent.MuteToggled))
    }
}
