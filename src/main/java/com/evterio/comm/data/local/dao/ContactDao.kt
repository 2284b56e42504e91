/*
 * Declares Room access to the contacts table: single and batch upserts, a delete, a Flow of every
 * contact, a Flow of only those with a groupKey, and lookups by local id or remoteId, each as a
 * one-shot suspend read or, for the id, an observed Flow.
 */
package com.evterio.comm.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert
import com.evterio.comm.data.local.entity.ContactEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /**
     * Inserts new contacts and updates rows that already exist.
     */
    @Upsert
    suspend fun upsertAll(items: List<ContactEntity>)

    @Upsert
    suspend fun upsert(item: ContactEntity)

    @Delete
    suspend fun delete(item: ContactEntity)

    @Query("SELECT * FROM contacts")
    fun observeAll(): Flow<List<ContactEntity>>

    /** Contacts that have a group key set. */
    @Query("SELECT * FROM contacts WHERE groupKey IS NOT NULL")
    fun observeTrusted(): Flow<List<ContactEntity>>

    /**
     * Returns null if no contact has the id.
     */
    @Query("SELECT * FROM contacts WHERE id = :id")
    suspend fun get(id: String): ContactEntity?

    @Query("SELECT * FROM contacts WHERE remoteId = :remoteId LIMIT 1")
    suspend fun getByRemoteId(remoteId: String): ContactEntity?

    @Query("SELECT * FROM contacts WHERE id = :id")
    fun observe(id: String): Flow<ContactEntity?>
}
