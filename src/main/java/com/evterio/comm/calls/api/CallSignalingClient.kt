/*
 * Signaling transport: a flow of incoming envelopes plus suspending connect, disconnect and send
 * operations.
 */
package com.evterio.comm.calls.api

import com.evterio.comm.calls.signaling.CallSignalEnvelope

import kotlinx.coroutines.flow.Flow

interface CallSignalingClient {
    val incoming: Flow<CallSignalEnvelope>
    suspend fun connect()
    suspend fun disconnect()
    suspend fun send(envelope: CallSignalEnvelope)
}
