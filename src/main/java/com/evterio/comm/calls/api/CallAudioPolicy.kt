/*
 * Publishes the active audio route and lets callers switch it by id or restore the default.
 */
package com.evterio.comm.calls.api

import kotlinx.coroutines.flow.StateFlow

interface CallAudioPolicy {
    val currentEndpoint: StateFlow<CallAudioEndpoint>
    suspend fun selectEndpoint(endpointId: String)
    suspend fun restoreDefault()
}
