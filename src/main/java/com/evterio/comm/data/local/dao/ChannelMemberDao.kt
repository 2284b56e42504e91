/*
 * Declares Room access to channel_members, the rows linking a channel to its contacts. It offers a
 * batch upsert, a Flow of one channel's members, and suspend reads of either the contact ids or
 * the full rows. deleteForChannel removes all of a channel's members in one statement.
 */
package com.evterio.comm.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.evterio.comm.data.local.entity.ChannelMemberEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelMemberDao {
    @Upsert
    suspend fun upsertAll(items: List<ChannelMemberEntity>)

    @Query("SELECT * FROM channel_members WHERE channelId = :channelId")
    fun observe(channelId: String): Flow<List<ChannelMemberEntity>>

    @Query("SELECT contactId FROM channel_members WHERE channelId = :channelId")
    suspend fun ids(channelId: String): List<String>

    /** Full rows, including remoteUserId. */
    @Query("SELECT * FROM channel_members WHERE channelId = :channelId")
    suspend fun rows(channelId: String): List<ChannelMemberEntity>

    @Query("DELETE FROM channel_members WHERE channelId = :channelId")
    suspend fun deleteForChannel(channelId: String)
}
