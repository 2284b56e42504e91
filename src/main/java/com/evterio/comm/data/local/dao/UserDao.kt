/*
 * Declares Room access to the users table: a Flow of all users sorted by displayName, and a batch
 * upsert that inserts or updates each UserEntity.
 */
package com.evterio.comm.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.evterio.comm.data.local.entity.UserEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    @Query("SELECT * FROM users ORDER BY displayName")
    fun observeAll(): Flow<List<UserEntity>>

    @Upsert
    suspend fun upsertAll(items: List<UserEntity>)
}
