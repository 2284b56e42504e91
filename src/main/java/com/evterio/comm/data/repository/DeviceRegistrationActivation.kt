package com.evterio.comm.data.repository

/**
 * The last step of a successful device registration. Remote use is only switched on once the
 * device itself is registered; the safe error is cleared after that, and realtime connects last,
 * so live updates never start for an installation that is not yet enabled.
 */
internal object DeviceRegistrationActivation {
    suspend fun activate(
        enableRemote: suspend () -> Unit,
        clearError: () -> Unit,
        connectRealtime: suspend () -> Unit,
    ) {
        enableRemote()
        clearError()
        connectRealtime()
    }
}
