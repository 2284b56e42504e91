/*
 * Stores pairing requests exchanged with remote users, each marked with a direction and a status.
 * Reads separate pending requests from those that already carry a remote_request_id, count pending
 * incoming requests for a badge, and show incoming requests collapsed to the latest per sender.
 * Writes are whole-row replacements keyed by id.
 */
package com.evterio.comm.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evterio.comm.data.local.entity.PairingRequestEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PairingRequestDao {
    /**
     * If several pending rows exist for the user, LIMIT 1 returns just one of them.
     */
    @Query("SELECT * FROM pairing_requests WHERE remote_user_id = :remoteUserId AND status = 'pending' LIMIT 1")
    suspend fun pendingFor(remoteUserId: String): PairingRequestEntity?

    @Query("SELECT * FROM pairing_requests WHERE remote_user_id = :remoteUserId AND status = 'pending' AND remote_request_id IS NOT NULL LIMIT 1")
    suspend fun syncedPendingFor(remoteUserId: String): PairingRequestEntity?

    @Query("SELECT * FROM pairing_requests WHERE direction = 'incoming' AND created_at = (SELECT MAX(created_at) FROM pairing_requests AS p WHERE p.remote_user_id = pairing_requests.remote_user_id AND p.direction = 'incoming') ORDER BY created_at DESC")
    fun observeIncoming(): Flow<List<PairingRequestEntity>>

    /**
     * Counts every pending incoming row, including older ones that observeIncoming hides.
     */
    @Query("SELECT COUNT(*) FROM pairing_requests WHERE direction = 'incoming' AND status = 'pending'")
    fun observeIncomingPendingCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM pairing_requests WHERE direction = 'incoming' AND status = 'pending'")
    suspend fun incomingPendingCount(): Int

    @Query("SELECT * FROM pairing_requests WHERE id = :id")
    suspend fun get(id: String): PairingRequestEntity?

    @Query("SELECT * FROM pairing_requests WHERE direction = 'outgoing' ORDER BY created_at DESC")
    fun observeOutgoing(): Flow<List<PairingRequestEntity>>

    @Query("SELECT * FROM pairing_requests ORDER BY created_at DESC")
    fun observeAll(): Flow<List<PairingRequestEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: PairingRequestEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<PairingRequestEntity>)

    /**
     * Removes requests that never got a remote id and whose status equals 'Pending'.
     */
    @Query("DELETE FROM pairing_requests WHERE remote_request_id IS NULL AND status = 'Pending'")
    suspend fun deleteFailedLocalPending()

    @Delete
    suspend fun delete(item: PairingRequestEntity)
}
