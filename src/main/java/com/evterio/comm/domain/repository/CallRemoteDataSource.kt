/*
 * Call contract: read your own phone number and share flag as a Pair, update both together, and
 * resolve a contact's number.
 */
package com.evterio.comm.domain.repository

interface CallRemoteDataSource {
    suspend fun myCallPreferences(): RemoteResult<Pair<String, Boolean>>
    suspend fun updateMyCallPreferences(phoneE164: String, shareWithTrustedContacts: Boolean): RemoteResult<Unit>
    suspend fun resolveContactNumber(remoteUserId: String): RemoteResult<String>
}
