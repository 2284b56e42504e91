/*
 * Remote contact contract: sync for a user, plus trust, flag, nickname and removal updates keyed
 * by remote user id.
 */
package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.TrustStatus

interface ContactRemoteDataSource {
    suspend fun syncContacts(currentUserId: String): RemoteResult<Unit>
    suspend fun setContactTrust(remoteUserId: String, status: TrustStatus): RemoteResult<Unit>
    /**
     * Both flags default to null, so a caller may pass only one of them.
     */
    suspend fun setContactFlags(remoteUserId: String, favorite: Boolean? = null, ice: Boolean? = null): RemoteResult<Unit>
    suspend fun setContactNickname(remoteUserId: String, nickname: String?): RemoteResult<Unit>
    suspend fun removeContact(remoteUserId: String): RemoteResult<Unit>
}
