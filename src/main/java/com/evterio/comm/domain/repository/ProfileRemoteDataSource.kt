/*
 * Fetches a user's remote profile, or syncs the local display name and optional callsign and
 * returns the remote profile.
 */
package com.evterio.comm.domain.repository

interface ProfileRemoteDataSource {
    suspend fun fetchCurrentProfile(userId: String): RemoteResult<RemoteProfile>
    suspend fun syncProfile(
        userId: String,
        localDisplayName: String,
        localCallsign: String?
    ): RemoteResult<RemoteProfile>
}
