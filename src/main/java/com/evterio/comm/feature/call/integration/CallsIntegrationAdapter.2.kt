package com.evterio.comm.feature.call.integration

import com.evterio.comm.calls.state.CallFailureReason
import com.evterio.comm.core.callhistory.CallDirection
import com.evterio.comm.core.callhistory.CallHistoryStatus

/**
 * Exhaustive when over the API enum: adding a direction there stops compilation here until it is
 * mapped to the history enum of the same name.
 */
internal fun com.evterio.comm.calls.api.CallDirection.toHistoryDirection(): CallDirection =
    when (this) {
        com.evterio.comm.calls.api.CallDirection.INCOMING -> CallDirection.INCOMING
        com.evterio.comm.calls.api.CallDirection.OUTGOING -> CallDirection.OUTGOING
    }

/** Resultado de historial para una llamada V2. Orden de prioridad: contestada
 *  siempre gana, después el motivo de fallo y recién entonces la derivación
 *  por dirección. */
fun callsV2HistoryOutcome(
    direction: CallDirection,
    connectedAtEpochMs: Long?,
    failureReason: CallFailureReason?,
): CallHistoryStatus = when {
    // A connect time wins over any later failure reason, so a call that connected and then dropped
    // is still recorded as CONNECTED.
    connectedAtEpochMs != null -> CallHistoryStatus.CONNECTED
    failureReason == CallFailureReason.PEER_BUSY -> CallHistoryStatus.BUSY
    failureReason == CallFailureReason.PEER_REJECTED -> CallHistoryStatus.DECLINED
    // Nobody answered: missed if it rang here, cancelled if we placed it.
    failureReason == CallFailureReason.CALL_TIMEOUT -> {
        if (direction == CallDirection.INCOMING) CallHistoryStatus.MISSED else CallHistoryStatus.CANCELLED
    }
    failureReason == CallFailureReason.LOCAL_ENDED -> {
        if (direction == CallDirection.INCOMING) CallHistoryStatus.DECLINED else CallHistoryStatus.CANCELLED
    }
    // El otro lado colgó estando yo sonando: es perdida.
    failureReason == CallFailureReason.REMOTE_ENDED -> {
        if (direction == CallDirection.INCOMING) CallHistoryStatus.MISSED else CallHistoryStatus.CANCELLED
    }
    // Any other reason is FAILED; direction alone decides only when there is no reason at all.
    failureReason != null -> CallHistoryStatus.FAILED
    direction == CallDirection.INCOMING -> CallHistoryStatus.MISSED
    else -> CallHistoryStatus.CANCELLED
}
