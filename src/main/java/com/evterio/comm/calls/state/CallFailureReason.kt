package com.evterio.comm.calls.state

/** Typed failure reason carried by the call state machine. */
enum class CallFailureReason {
    /**
     * Ordinal and compareTo follow declaration order, so reordering entries changes both.
     */
    SIGNALING_UNAVAILABLE,
    PEER_BUSY,
    PEER_REJECTED,
    CALL_TIMEOUT,
    INVALID_SESSION,
    ICE_FAILED,
    TURN_FAILED,
    MEDIA_TIMEOUT,
    NETWORK_LOST,
    TELECOM_ERROR,
    AUDIO_ERROR,
    REMOTE_ENDED,
    LOCAL_ENDED,
    AUTH_FAILED,
    INTERNAL_ERROR,
}
