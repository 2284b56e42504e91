/*
 * Rejects expired, mistimed, misaddressed or replayed call signals, holding all state in memory.
 * One lock guards a set of recent message IDs shared by every sender and a map of per-stream
 * sequence windows keyed by call, session, sender user and sender device. validate runs envelope
 * checks first, then stream replay checks, and records an envelope's message ID and sequence only
 * after every check has passed. clearSession drops the windows of one call session.
 */
package com.evterio.comm.calls.signaling

import java.util.LinkedHashSet

/**
 * In-memory anti-replay state scoped to each sender device stream.
 */
class CallSignalingGuard(
    private val allowedClockSkewMs: Long = 30_000,
    private val maxSeenMessageIds: Int = 2_048,
    private val sequenceWindow: Long = 64,
) {
    private val lock = Any()
    private val seenMessageIds = LinkedHashSet<String>()

    private data class StreamWindow(
        var highWater: Long = -1,
        val seenSequences: LinkedHashSet<Long> = LinkedHashSet(),
    )

    private val streams = HashMap<String, StreamWindow>()

    fun validate(
        envelope: CallSignalEnvelope,
        nowEpochMs: Long,
        expectedCallId: String? = null,
        expectedSessionId: String? = null,
    ): SignalValidation = synchronized(lock) {
        // The first failing condition decides the reason, so this order sets which reason an
        // envelope with several faults gets.
        when {
            envelope.protocolVersion != 2 ->
                return SignalValidation.Rejected(SignalValidation.Reason.UNSUPPORTED_PROTOCOL)
            envelope.sequenceNumber < 0 ->
                return SignalValidation.Rejected(SignalValidation.Reason.INVALID_SEQUENCE)
            envelope.expiresAtEpochMs <= nowEpochMs ->
                return SignalValidation.Rejected(SignalValidation.Reason.EXPIRED)
            // Creation time may run ahead of now by up to the skew, 30 seconds by default.
            envelope.createdAtEpochMs > nowEpochMs + allowedClockSkewMs ->
                return SignalValidation.Rejected(SignalValidation.Reason.CREATED_IN_FUTURE)
            expectedCallId != null && envelope.callId != expectedCallId ->
                return SignalValidation.Rejected(SignalValidation.Reason.WRONG_CALL)
            expectedSessionId != null && envelope.sessionId != expectedSessionId ->
                return SignalValidation.Rejected(SignalValidation.Reason.STALE_SESSION)
            envelope.messageId in seenMessageIds ->
                return SignalValidation.Rejected(SignalValidation.Reason.DUPLICATE_MESSAGE)
        }

        val key = "${envelope.callId}|${envelope.sessionId}|${envelope.senderUserId}|${envelope.senderDeviceId}"
        val window = streams.getOrPut(key) { StreamWindow() }
        when {
            envelope.sequenceNumber in window.seenSequences ->
                return SignalValidation.Rejected(SignalValidation.Reason.REPLAYED_SEQUENCE)
            // With highWater 100 and window 64, sequence 35 is rejected, and 36 still passes if it
            // was not seen before.
            window.highWater >= 0 && envelope.sequenceNumber < window.highWater - sequenceWindow ->
                return SignalValidation.Rejected(SignalValidation.Reason.SEQUENCE_TOO_OLD)
        }

        seenMessageIds += envelope.messageId
        // LinkedHashSet keeps insertion order, so the oldest IDs are evicted first once the cap is
        // exceeded.
        while (seenMessageIds.size > maxSeenMessageIds) {
            seenMessageIds.remove(seenMessageIds.first())
        }

        window.highWater = maxOf(window.highWater, envelope.sequenceNumber)
        window.seenSequences += envelope.sequenceNumber
        val minimum = window.highWater - sequenceWindow
        // Bounds the seen set to the same range that the too-old check admits.
        window.seenSequences.removeAll { it < minimum }

        return SignalValidation.Accepted
    }

    fun clearSession(callId: String, sessionId: String): Boolean = synchronized(lock) {
        val prefix = "$callId|$sessionId|"
        // Returns true if any stream was removed; seen message IDs are kept.
        streams.keys.removeAll { it.startsWith(prefix) }
    }
}
