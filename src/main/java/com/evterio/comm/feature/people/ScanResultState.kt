/*
 * Models each stage of a scan flow as a closed set of states, from Scanning and Confirming to
 * Waiting, Connected, Sending, Sent or Invalid, each holding its text.
 */
package com.evterio.comm.feature.people

sealed interface ScanResultState {
    data object Scanning : ScanResultState
    /**
     * Holds the raw scanned payload together with the remote user's identity fields.
     */
    data class Confirming(
        val payload: String,
        val remoteUserId: String,
        val displayName: String,
        val callsign: String,
    ) : ScanResultState

    data class Waiting(val message: String) : ScanResultState
    data class Connected(val message: String) : ScanResultState
    data class Sending(val summary: String) : ScanResultState
    data class Sent(val message: String) : ScanResultState
    data class Invalid(val message: String) : ScanResultState
}
