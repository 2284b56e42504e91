/*
 * Declares Room queries over the channels table: upserts, deletes, lookups by local id, remote id
 * or direct contact, and Flows that re-emit when the table changes. Unread counts live in the
 * unreadCount column and are changed in place by setUnread, incrementUnread and clearUnread. Group
 * channels start with no remoteId, and pendingGroups keeps listing them until markGroupRemote
 * stamps one.
 */
package com.evterio.comm.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert
import com.evterio.comm.data.local.entity.ChannelEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelDao {
    @Upsert
    suspend fun upsertAll(items: List<ChannelEntity>)

    @Upsert
    suspend fun upsert(item: ChannelEntity)

    @Delete
    suspend fun delete(item: ChannelEntity)

    @Query("UPDATE channels SET unreadCount = :count WHERE id = :id")
    suspend fun setUnread(id: String, count: Int)

    /**
     * Adds one inside SQLite, so the count is never read into Kotlin and written back; an unknown
     * id changes no row.
     */
    @Query("UPDATE channels SET unreadCount = unreadCount + 1 WHERE id = :id")
    suspend fun incrementUnread(id: String)

    @Query("SELECT * FROM channels")
    fun observeAll(): Flow<List<ChannelEntity>>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM channels WHERE id = :id")
    suspend fun get(id: String): ChannelEntity?

    @Query("SELECT * FROM channels WHERE remoteId = :remoteId LIMIT 1")
    suspend fun getByRemoteId(remoteId: String): ChannelEntity?

    @Query("SELECT * FROM channels WHERE id = :id")
    fun observe(id: String): Flow<ChannelEntity?>

    /**
     * LIMIT 1 yields at most one row even if several direct channels share the contact; without
     * ORDER BY, which of them comes back is not fixed.
     */
    @Query(
        "SELECT * FROM channels WHERE isDirect = 1 AND directContactId = :contactId LIMIT 1"
    )
    suspend fun getDirectForContact(contactId: String): ChannelEntity?

    @Query(
        "UPDATE channels SET name = :name " +
            "WHERE isDirect = 1 AND directContactId = :contactId"
    )
    /**
     * Renames every direct channel for the contact, not only the single one getDirectForContact
     * returns.
     */
    suspend fun renameDirectForContact(contactId: String, name: String)

    /** Clear the unread count. */
    @Query("UPDATE channels SET unreadCount = 0 WHERE id = :id")
    suspend fun clearUnread(id: String)

    /**
     * Mark a group as registered remotely. Stamps both [remoteId] and
     * [syncedAt]; with [remoteId] set the group no longer appears in
     * [pendingGroups].
     */
    @Query(
        "UPDATE channels SET remoteId = :remoteId, relaySyncedAt = :syncedAt WHERE id = :id",
    )
    suspend fun markGroupRemote(id: String, remoteId: String, syncedAt: Long)

    /** Groups that have no remoteId yet. */
    @Query("SELECT * FROM channels WHERE isDirect = 0 AND remoteId IS NULL")
    suspend fun pendingGroups(): List<ChannelEntity>

    /** Sum of unread messages across all channels. */
    @Query("SELECT COALESCE(SUM(unreadCount), 0) FROM channels")
    fun observeTotalUnread(now: Long = System.currentTimeMillis()): Flow<Int>
}
