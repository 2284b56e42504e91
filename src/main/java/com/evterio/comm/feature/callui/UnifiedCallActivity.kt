package com.evterio.comm.feature.callui

import com.evterio.comm.calls.state.CallPhase

/** La etiqueta de estado de la llamada. Con llamada conectada o reconectando
 *  muestra el cronómetro transcurrido. */
internal fun callStatusLabel(
    phase: CallPhase,
    connectedAt: Long?,
    now: Long,
): String = when (phase) {
    CallPhase.IDLE -> "Preparing call…"
    CallPhase.PREPARING,
    CallPhase.SIGNALING -> "Connecting…"
    CallPhase.OUTGOING_RINGING -> "Ringing…"
    CallPhase.INCOMING_RINGING -> "Incoming call"
    CallPhase.ANSWERING,
    CallPhase.CONNECTING -> "Connecting…"
    CallPhase.CONNECTED,
    CallPhase.RECONNECTING -> connectedAt?.let {
        // The elapsed time is clamped at zero if connectedAt is later than now. Example: 125 000
        // ms becomes 125 s, shown as "2:05".
        formatDuration(((now - it).coerceAtLeast(0L)) / 1_000L)
    } ?: if (phase == CallPhase.RECONNECTING) "Reconnecting…" else "Connected"
    CallPhase.ENDING -> "Ending…"
    CallPhase.ENDED -> "Call ended"
    CallPhase.FAILED -> "Call failed"
}

/** `M:SS`: minutos sin tope y los segundos siempre con dos dígitos. */
private fun formatDuration(totalSeconds: Long): String {
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    // Example: 3725 s becomes "62:05", because minutes are never rolled into hours.
    return "%d:%02d".format(minutes, seconds)
}
