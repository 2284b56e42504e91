/*
 * Remote pairing-request calls: create from a payload, accept returning contact and conversation
 * ids, reject with optional blocking, and per-user sync.
 */
package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.InRangePairingPayloadV2

interface PairingRemoteDataSource {
    suspend fun create(payload: InRangePairingPayloadV2): RemoteResult<String>
    suspend fun accept(requestId: String): RemoteResult<PairingAcceptance>
    suspend fun reject(requestId: String, block: Boolean): RemoteResult<Unit>
    suspend fun syncRequests(currentUserId: String): RemoteResult<Unit>
}
