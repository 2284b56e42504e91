/*
 * Declares Room access to the devices table: a batch upsert and a Flow that emits the whole table
 * whenever it changes.
 */
package com.evterio.comm.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.evterio.comm.data.local.entity.DeviceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceDao {
    @Upsert
    suspend fun upsertAll(items: List<DeviceEntity>)

    @Query("SELECT * FROM devices")
    fun observeAll(): Flow<List<DeviceEntity>>
}
