/*
 * Turns a CallHistoryItem into the labels and flags shown to one viewer. presentation() first
 * resolves the viewer's direction. It then collapses status and direction, plus answeredAt for
 * ENDED, into one CallViewerState. That state is mapped to a list label and a more compact
 * timeline label, and a duration from formatCallDurationCompact is appended only for answered
 * calls. The result also carries whether a missed-call alert applies.
 */
package com.evterio.comm.core.callhistory

import java.util.Locale

fun CallHistoryItem.presentation(): CallHistoryPresentation {
    // Reading direction throws IllegalStateException when the viewer is neither caller nor callee,
    // so this function fails for such items; if the viewer is both, OUTGOING wins.
    val viewerIsIncoming = direction == CallDirection.INCOMING

    // Human-readable call type for labels, e.g. "Voice" / "Video".
    val callTypeLabel = if (callType == CallType.VIDEO) "Video" else "Voice"
    // Locale.ROOT keeps the lowercase form fixed whatever the device locale, giving "voice" or
    // "video".
    val callTypeLower = callTypeLabel.lowercase(Locale.ROOT)

    // Branch order matters: every status other than ENDED is resolved before the ENDED checks, so
    // the final else is reached only by an outgoing ENDED call with no answeredAt.
    val viewerState = when {
        status == CallHistoryStatus.MISSED && viewerIsIncoming -> CallViewerState.MISSED_INCOMING
        status == CallHistoryStatus.MISSED && !viewerIsIncoming -> CallViewerState.UNANSWERED_OUTGOING

        status == CallHistoryStatus.CANCELLED && viewerIsIncoming -> CallViewerState.CANCELLED_INCOMING
        status == CallHistoryStatus.CANCELLED && !viewerIsIncoming -> CallViewerState.CANCELLED_OUTGOING

        status == CallHistoryStatus.DECLINED && viewerIsIncoming -> CallViewerState.DECLINED_INCOMING
        status == CallHistoryStatus.DECLINED && !viewerIsIncoming -> CallViewerState.DECLINED_OUTGOING

        status == CallHistoryStatus.BUSY && viewerIsIncoming -> CallViewerState.BUSY_INCOMING
        status == CallHistoryStatus.BUSY && !viewerIsIncoming -> CallViewerState.BUSY_OUTGOING

        // FAILED ignores direction here; only the list label below still varies its wording by
        // direction.
        status == CallHistoryStatus.FAILED -> CallViewerState.FAILED

        // Still-ringing states.
        status == CallHistoryStatus.RINGING && viewerIsIncoming -> CallViewerState.RINGING_INCOMING
        status == CallHistoryStatus.RINGING && !viewerIsIncoming -> CallViewerState.RINGING_OUTGOING

        // CONNECTED and ACTIVE count as answered even with a null answeredAt, but then no duration
        // is shown.
        status in setOf(CallHistoryStatus.CONNECTED, CallHistoryStatus.ACTIVE) -> CallViewerState.ANSWERED

        // Completed states: answered vs unanswered.
        status == CallHistoryStatus.ENDED && answeredAt != null -> CallViewerState.ANSWERED

        // Incoming ENDED without answeredAt → treat as missed.
        status == CallHistoryStatus.ENDED && viewerIsIncoming -> CallViewerState.MISSED_INCOMING

        // Any other ENDED case → unanswered/no-answer.
        else -> CallViewerState.UNANSWERED_OUTGOING
    }

    // Only show duration for calls that were actually answered.
    val showDuration = viewerState == CallViewerState.ANSWERED && answeredAt != null

    // Null when durationSeconds is null or showDuration is false; for example, 65 seconds becomes
    // "1m 5s".
    val durationLabel = durationSeconds?.takeIf { showDuration }?.let(::formatCallDurationCompact)

    // This when has no else and covers every state, so adding a CallViewerState constant breaks
    // compilation until both label mappings handle it.
    val listLabel = when (viewerState) {
        CallViewerState.MISSED_INCOMING -> "Missed $callTypeLower call"
        CallViewerState.UNANSWERED_OUTGOING -> if (callType == CallType.VIDEO) {
            "You called · Video · No answer"
        } else {
            "You called · No answer"
        }
        CallViewerState.CANCELLED_INCOMING -> "Incoming $callTypeLower call · Cancelled"
        CallViewerState.CANCELLED_OUTGOING -> "Cancelled $callTypeLower call"
        CallViewerState.DECLINED_INCOMING -> if (callType == CallType.VIDEO) {
            "You declined · Video"
        } else {
            "You declined"
        }
        CallViewerState.DECLINED_OUTGOING -> if (callType == CallType.VIDEO) {
            "You called · Video · Declined"
        } else {
            "You called · Declined"
        }
        CallViewerState.BUSY_INCOMING -> "Incoming $callTypeLower call · Busy"
        CallViewerState.BUSY_OUTGOING -> if (callType == CallType.VIDEO) {
            "You called · Video · Busy"
        } else {
            "You called · Busy"
        }
        // For example, an incoming answered video call of 65 seconds reads "Called you · Video ·
        // 1m 5s".
        CallViewerState.ANSWERED -> buildString {
            append(if (viewerIsIncoming) "Called you" else "You called")
            append(" · ")
            append(callTypeLabel)
            if (durationLabel != null) {
                append(" · ")
                append(durationLabel)
            }
        }
        CallViewerState.FAILED -> buildString {
            append(if (viewerIsIncoming) "Incoming" else "You called")
            append(" · ")
            append(callTypeLabel)
            append(" · Failed")
        }
        CallViewerState.RINGING_INCOMING -> "Incoming $callTypeLower call"
        CallViewerState.RINGING_OUTGOING -> "You called · $callTypeLabel · Ringing"
    }

    // Timeline labels: same info in a more compact style.
    val timelineLabel = when (viewerState) {
        CallViewerState.MISSED_INCOMING -> "Missed $callTypeLower call"
        CallViewerState.UNANSWERED_OUTGOING -> "$callTypeLabel call · No answer"
        CallViewerState.CANCELLED_INCOMING -> "$callTypeLabel call · Cancelled"
        CallViewerState.CANCELLED_OUTGOING -> "Cancelled $callTypeLower call"
        CallViewerState.DECLINED_INCOMING -> "Declined $callTypeLower call"
        CallViewerState.DECLINED_OUTGOING -> "$callTypeLabel call · Declined"
        CallViewerState.BUSY_INCOMING -> "$callTypeLabel call · Busy"
        CallViewerState.BUSY_OUTGOING -> "$callTypeLabel call · Busy"
        CallViewerState.ANSWERED -> buildString {
            append("$callTypeLabel call")
            if (durationLabel != null) {
                append(" · ")
                append(durationLabel)
            }
        }
        CallViewerState.FAILED -> "$callTypeLabel call · Failed"
        CallViewerState.RINGING_INCOMING -> "Incoming $callTypeLower call"
        CallViewerState.RINGING_OUTGOING -> "$callTypeLabel call · Ringing"
    }

    // missedAlertEligible is true only for MISSED_INCOMING, which also covers incoming ENDED calls
    // that never got an answeredAt.
    return CallHistoryPresentation(
        state = viewerState,
        direction = direction,
        listLabel = listLabel,
        timelineLabel = timelineLabel,
        missedAlertEligible = viewerState == CallViewerState.MISSED_INCOMING,
    )
}

/**
 * Clamps negatives to zero and shows at most two units: 3725 seconds is 1 hour, 2 minutes, 5
 * seconds, rendered "1h 2m" with seconds dropped; 65 gives "1m 5s"; 0 or -3 gives "0s".
 */
fun formatCallDurationCompact(seconds: Long): String {
    val safe = seconds.coerceAtLeast(0)
    val hours = safe / 3600
    val mins = (safe % 3600) / 60
    val secs = safe % 60
    return when {
        hours > 0 -> "${hours}h ${mins}m"
        mins > 0 -> "${mins}m ${secs}s"
        else -> "${secs}s"
    }
}
