/*
 * Remote check-in contract: send one check-in by id, returning a Unit result.
 */
package com.evterio.comm.domain.repository

interface CheckInRemoteDataSource {
    suspend fun send(checkInId: String): RemoteResult<Unit>
}
