package com.evterio.comm.core.callhistory

/**
 * Canonical viewer state derived from a CallHistoryItem for presentation.
 */
enum class CallViewerState {
    /**
     * Only MISSED_INCOMING makes an entry eligible for a missed-call alert.
     */
    MISSED_INCOMING,
    UNANSWERED_OUTGOING,
    CANCELLED_INCOMING,
    CANCELLED_OUTGOING,
    DECLINED_INCOMING,
    DECLINED_OUTGOING,
    BUSY_INCOMING,
    BUSY_OUTGOING,
    ANSWERED,
    FAILED,

    /** Call is still ringing (from perspective of caller or callee). */
    RINGING_INCOMING,
    RINGING_OUTGOING,
}
