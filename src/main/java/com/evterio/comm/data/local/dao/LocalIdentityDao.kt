/*
 * Declares access to the local identity row, which the reads expect at id 1: upsert writes it,
 * observe streams it, get reads it once and clear deletes every row.
 */
package com.evterio.comm.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.evterio.comm.data.local.entity.LocalIdentityEntity

import kotlinx.coroutines.flow.Flow

@Dao
public interface LocalIdentityDao {
  @Upsert
  public suspend fun upsert(item: LocalIdentityEntity)

  @Query("SELECT * FROM local_identity WHERE id=1")
  public fun observe(): Flow<LocalIdentityEntity?>

  @Query("SELECT * FROM local_identity WHERE id=1")
  public suspend fun get(): LocalIdentityEntity?

  @Query("DELETE FROM local_identity")
  public suspend fun clear()
}
