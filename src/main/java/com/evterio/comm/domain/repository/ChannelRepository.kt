/*
 * Channel contract: observable channel list, dashboard and single channel, where the single
 * channel may be null, plus suspend creation and deletion.
 */
package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.Dashboard
import kotlinx.coroutines.flow.Flow

interface ChannelRepository {
    fun channels(): Flow<List<Channel>>
    fun dashboard(): Flow<Dashboard>
    fun channel(id: String): Flow<Channel?>
    /**
     * Unlike createGroup, a failure here shows only as a null id.
     */
    suspend fun createDirect(name: String, ownerId: String, contactId: String): String?
    suspend fun createGroup(name: String, description: String, ownerId: String, memberIds: List<String>): RemoteResult<GroupCreation>
    suspend fun delete(id: String): Boolean
}
