/*
 * Tests CallSignalingGuard.validate at a fixed now, with 30 s of allowed clock skew and a 64-wide
 * sequence window. The check helper returns the rejection reason, or null when the signal is
 * accepted. The signal builder defaults messageId to "m" plus the sequence, so two signals with
 * the same sequence collide unless the id is overridden. Accepted signals are remembered by the
 * guard, so later checks in one test depend on earlier ones.
 */
package com.evterio.comm.calls.signaling

import com.evterio.comm.calls.signaling.SignalValidation.Reason
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The anti-replay guard every inbound call signal passes: what is too old, from the future,
 * for another call or session, repeated or out of its sequence window.
 */
class CallSignalingGuardTest {
    private val now = 1_000_000L
    private val guard = CallSignalingGuard(allowedClockSkewMs = 30_000, sequenceWindow = 64)

    private fun signal(
        sequence: Long,
        messageId: String = "m$sequence",
        device: String = "bob-phone",
        callId: String = "call-1",
        sessionId: String = "session-1",
        createdAt: Long = now,
        expiresAt: Long = now + 60_000,
        protocol: Int = CallSignalEnvelope.CURRENT_PROTOCOL_VERSION,
    ) = CallSignalEnvelope(
        protocolVersion = protocol,
        messageId = messageId,
        callId = callId,
        sessionId = sessionId,
        senderUserId = "bob",
        senderDeviceId = device,
        recipientUserId = "alice",
        sequenceNumber = sequence,
        createdAtEpochMs = createdAt,
        expiresAtEpochMs = expiresAt,
        messageType = CallSignalType.ICE_CANDIDATE,
    )

    /**
     * Expects a call and session by default; passing nulls models a guard with no active call.
     */
    private fun check(envelope: CallSignalEnvelope, callId: String? = "call-1", sessionId: String? = "session-1") =
        guard.validate(envelope, now, callId, sessionId).let { (it as? SignalValidation.Rejected)?.reason }

    @Test
    fun malformedStaleOrForeignSignalsAreRejectedWithTheirReason() {
        assertEquals(Reason.UNSUPPORTED_PROTOCOL, check(signal(1, protocol = 1)))
        assertEquals(Reason.INVALID_SEQUENCE, check(signal(-1)))
        // expiresAt equal to now is already expired, so the expiry bound is exclusive.
        assertEquals(Reason.EXPIRED, check(signal(2, expiresAt = now)))
        // Exactly now + 30 000 is within the skew; one millisecond more, on the next line, is
        // refused.
        assertEquals(null, check(signal(3, createdAt = now + 30_000)))
        assertEquals(Reason.CREATED_IN_FUTURE, check(signal(4, createdAt = now + 30_001)))
        assertEquals(Reason.WRONG_CALL, check(signal(5, callId = "call-2")))
        assertEquals(Reason.STALE_SESSION, check(signal(6, sessionId = "session-0")))
        // With no call yet (idle), any call and session is let through.
        assertEquals(null, check(signal(7, callId = "call-9", sessionId = "session-9"), callId = null, sessionId = null))
    }

    @Test
    fun aMessageIdIsAcceptedOnceAcrossAllSenders() {
        assertEquals(null, check(signal(1, messageId = "same")))
        // A new sequence does not help: the message id alone marks the duplicate.
        assertEquals(Reason.DUPLICATE_MESSAGE, check(signal(2, messageId = "same")))
        // Even another device reusing the id is refused, so ids are tracked across all senders.
        assertEquals(Reason.DUPLICATE_MESSAGE, check(signal(1, messageId = "same", device = "bob-tablet")))
    }

    @Test
    fun aRejectedSignalLeavesNoTraceSoItsValidRetryPasses() {
        // Rejected for expiry, so the id "retry" is not recorded and the next check with it
        // passes.
        assertEquals(Reason.EXPIRED, check(signal(1, messageId = "retry", expiresAt = now - 1)))
        assertEquals(null, check(signal(1, messageId = "retry")))
    }

    @Test
    fun sequencesMayArriveOutOfOrderWithinTheWindowButNeverTwice() {
        assertEquals(null, check(signal(100)))
        // Lower than 100 but within the window, so arriving late is allowed.
        assertEquals(null, check(signal(40)))
        assertEquals(null, check(signal(36)))
        // With highest 100 and window 64, 100 − 64 = 36 is the oldest accepted; 35 falls outside.
        assertEquals(Reason.SEQUENCE_TOO_OLD, check(signal(35)))
        // A fresh message id does not save it: sequence 40 was already used by this device.
        assertEquals(Reason.REPLAYED_SEQUENCE, check(signal(40, messageId = "again-40")))
        // Each sender device keeps its own window.
        assertEquals(null, check(signal(35, messageId = "tablet-35", device = "bob-tablet")))
    }

    @Test
    fun clearingASessionResetsItsSequenceWindowsButNotTheSeenMessages() {
        assertEquals(null, check(signal(10)))
        // After clearing, sequence 10 passes again with a new id, while id "m10" still counts as
        // seen.
        guard.clearSession("call-1", "session-1")
        assertEquals(null, check(signal(10, messageId = "fresh-10")))
        assertEquals(Reason.DUPLICATE_MESSAGE, check(signal(11, messageId = "m10")))
    }
}
