/*
 * Telecom bridge: registers incoming or outgoing calls by id and peer, marks them active or
 * disconnected, selects audio endpoints, and streams events.
 */
package com.evterio.comm.calls.api

import kotlinx.coroutines.flow.Flow

interface CallTelecomAdapter {
    val events: Flow<TelecomEvent>
    suspend fun registerIncoming(callId: String, peer: CallPeer)
    suspend fun registerOutgoing(callId: String, peer: CallPeer)
    suspend fun setActive(callId: String)
    suspend fun setDisconnected(callId: String)
    suspend fun availableEndpoints(): List<CallAudioEndpoint>
    suspend fun requestEndpoint(endpointId: String)
}
