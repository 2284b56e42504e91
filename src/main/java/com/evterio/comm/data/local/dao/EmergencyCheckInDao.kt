/*
 * Declares Room access to emergency_check_ins: an insert that skips conflicting rows and a Flow
 * listing check-ins newest first.
 */
package com.evterio.comm.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evterio.comm.data.local.entity.EmergencyCheckInEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EmergencyCheckInDao {
    /**
     * A conflicting insert leaves the existing row unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(item: EmergencyCheckInEntity)

    @Query("SELECT * FROM emergency_check_ins ORDER BY timestamp DESC")
    fun observeAll(): Flow<List<EmergencyCheckInEntity>>
}
