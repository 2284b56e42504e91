/*
 * Holds queued outgoing messages and their retry state. Rows leave the pending set only when
 * failed_permanently is set; recordFailure counts attempts and stores the next attempt time, and
 * the reset queries clear that state either for all rows or for a single message.
 */
package com.evterio.comm.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evterio.comm.data.local.entity.OutboxMessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxMessageDao {
    /**
     * Returns the same rows as observePending, oldest first. It filters only on
     * failed_permanently, so rows whose next_attempt_at is still in the future are included.
     */
    @Query("SELECT * FROM outbox_messages WHERE failed_permanently = 0 ORDER BY created_at ASC")
    suspend fun pending(now: Long = System.currentTimeMillis()): List<OutboxMessageEntity>

    @Query("SELECT * FROM outbox_messages WHERE failed_permanently = 0 ORDER BY created_at ASC")
    fun observePending(): Flow<List<OutboxMessageEntity>>

    @Query("SELECT COUNT(*) FROM outbox_messages WHERE failed_permanently = 0")
    fun count(): Flow<Int>

    @Query("SELECT * FROM outbox_messages WHERE message_id = :messageId LIMIT 1")
    suspend fun getForMessage(messageId: String): OutboxMessageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: OutboxMessageEntity)

    @Query("DELETE FROM outbox_messages WHERE message_id = :messageId")
    suspend fun deleteForMessage(messageId: String)

    @Delete
    suspend fun delete(item: OutboxMessageEntity)

    /**
     * Increments attempt_count rather than setting it, so each failure adds one.
     */
    @Query("UPDATE outbox_messages SET attempt_count = attempt_count + 1, last_error = :error, next_attempt_at = :nextAttemptAt, failed_permanently = :permanent WHERE id = :id")
    suspend fun recordFailure(id: String, error: String, nextAttemptAt: Long, permanent: Boolean)

    /**
     * Re-enables every row but keeps attempt_count and last_error, unlike resetForManualRetry,
     * which clears both for a single message.
     */
    @Query("UPDATE outbox_messages SET failed_permanently = 0, next_attempt_at = 0 WHERE failed_permanently = 1 OR attempt_count > 0 OR next_attempt_at > 0")
    suspend fun resetAllForManualRetry()

    @Query("UPDATE outbox_messages SET failed_permanently = 0, attempt_count = 0, next_attempt_at = 0, last_error = NULL WHERE message_id = :messageId")
    suspend fun resetForManualRetry(messageId: String)

    /**
     * Leaves permanently failed rows untouched and resets only rows carrying some retry state.
     */
    @Query("UPDATE outbox_messages SET attempt_count = 0, next_attempt_at = 0, last_error = NULL WHERE failed_permanently = 0 AND (attempt_count > 0 OR next_attempt_at > 0 OR last_error IS NOT NULL)")
    suspend fun resetRecoverableFailures()

    /**
     * Deletes only permanent failures whose last_error begins with the given prefix.
     */
    @Query("DELETE FROM outbox_messages WHERE failed_permanently = 1 AND last_error LIKE 'Permanent delivery failure:%'")
    suspend fun deleteLegacyPermanentFailures()
}
