/*
 * Stores the devices trusted for each owner. Every list puts the device named 'This phone' first,
 * then the rest from newest to oldest. The delete, status and rename queries affect only rows with
 * a positive created_at.
 */
package com.evterio.comm.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evterio.comm.data.local.entity.TrustedDeviceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TrustedDeviceDao {
    /**
     * Returns every device for the owner, whatever its status; trustedForOwner narrows this to
     * status 'trusted'.
     */
    @Query("SELECT * FROM trusted_devices WHERE owner_user_id = :ownerId ORDER BY CASE WHEN name = 'This phone' THEN 0 ELSE 1 END, created_at DESC")
    fun observeForOwner(ownerId: String): Flow<List<TrustedDeviceEntity>>

    @Query("SELECT * FROM trusted_devices WHERE owner_user_id = :ownerId AND status = 'trusted' ORDER BY CASE WHEN name = 'This phone' THEN 0 ELSE 1 END, created_at DESC")
    suspend fun trustedForOwner(ownerId: String): List<TrustedDeviceEntity>

    /**
     * Groups devices by owner first, then applies the same per-owner ordering as the other lists.
     */
    @Query("SELECT * FROM trusted_devices ORDER BY owner_user_id ASC, CASE WHEN name = 'This phone' THEN 0 ELSE 1 END, created_at DESC")
    fun observeAll(): Flow<List<TrustedDeviceEntity>>

    @Query("SELECT * FROM trusted_devices WHERE id = :id")
    suspend fun get(id: String): TrustedDeviceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: TrustedDeviceEntity)

    /**
     * Rows with a matching id are replaced as a whole, including created_at.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<TrustedDeviceEntity>)

    /**
     * A row with created_at of zero or below is never deleted by this query; the same guard
     * applies to updateStatus and rename.
     */
    @Query("DELETE FROM trusted_devices WHERE id = :id AND created_at > 0")
    suspend fun delete(id: String)

    @Query("UPDATE trusted_devices SET status = :status WHERE id = :id AND created_at > 0")
    suspend fun updateStatus(id: String, status: String)

    @Query("UPDATE trusted_devices SET name = :name WHERE id = :id AND created_at > 0")
    suspend fun rename(id: String, name: String)
}
