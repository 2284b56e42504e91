package com.evterio.comm.core.callhistory

/**
 * Shared model for a call/missed-call entry, seen from the viewer's side.
 *
 * This model backs:
 * - list labels
 * - conversation call timeline labels
 * - missed-call alert eligibility
 */
data class CallHistoryItem(
    val callId: String,
    val viewerUserId: String,
    val callerUserId: String,
    val calleeUserId: String,
    val peerUserId: String,
    val peerName: String,
    val callType: CallType,
    val status: CallHistoryStatus,
    val createdAt: Long,
    val answeredAt: Long? = null,
    val endedAt: Long? = null,
    val durationSeconds: Long? = null,

    /**
     * Whether this viewer has "seen" the entry.
     */
    val seen: Boolean = false,
) {
    /**
     * Caller is checked first, so a viewer who is both caller and callee reads OUTGOING. Throws
     * IllegalStateException when the viewer is neither participant.
     */
    val direction: CallDirection
        get() = when (viewerUserId) {
            callerUserId -> CallDirection.OUTGOING
            calleeUserId -> CallDirection.INCOMING
            else -> error("Viewer is not a participant in this call")
        }
}
