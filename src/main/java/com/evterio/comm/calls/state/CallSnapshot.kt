package com.evterio.comm.calls.state

import com.evterio.comm.calls.api.CallDirection
import com.evterio.comm.calls.api.CallPeer

/** Immutable snapshot of the current call state. */
data class CallSnapshot(
    val phase: CallPhase = CallPhase.IDLE,
    val callId: String? = null,
    val sessionId: String? = null,
    val direction: CallDirection? = null,
    val peer: CallPeer? = null,
    val failureReason: CallFailureReason? = null,
    val media: MediaReadiness = MediaReadiness(),
    val networkEpoch: Long = 0,
    val reconnectAttempts: Int = 0,
    val muted: Boolean = false,
    val startedAtEpochMs: Long? = null,
    val connectedAtEpochMs: Long? = null,
    val endedAtEpochMs: Long? = null,
)
