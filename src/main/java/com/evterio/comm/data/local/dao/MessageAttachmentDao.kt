/*
 * Declares the queries for message attachments. They cover live lists per message or per channel
 * in creation order, one-off lookups, deletes by channel or by message, and status updates that
 * move an attachment through upload. Status is a plain string column, so the literals in these
 * queries must match the values passed to updateProgress.
 */
package com.evterio.comm.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert

import com.evterio.comm.data.local.entity.MessageAttachmentEntity

import kotlinx.coroutines.flow.Flow

@Dao
public interface MessageAttachmentDao {
  @Query("SELECT * FROM message_attachments WHERE messageId=:messageId ORDER BY createdAt ASC")
  public fun observeForMessage(messageId: String): Flow<List<MessageAttachmentEntity>>

  @Query("SELECT * FROM message_attachments WHERE channelId=:channelId ORDER BY createdAt ASC")
  public fun observeForChannel(channelId: String): Flow<List<MessageAttachmentEntity>>

  /**
   * LIMIT 1 without ORDER BY returns any one of several attachments that share the same message.
   */
  @Query("SELECT * FROM message_attachments WHERE messageId=:messageId LIMIT 1")
  public suspend fun getForMessage(messageId: String): MessageAttachmentEntity?

  @Query("SELECT * FROM message_attachments WHERE id=:id LIMIT 1")
  public suspend fun get(id: String): MessageAttachmentEntity?

  @Query("SELECT * FROM message_attachments WHERE channelId=:channelId")
  public suspend fun rowsForChannel(channelId: String): List<MessageAttachmentEntity>

  @Upsert
  public suspend fun upsert(item: MessageAttachmentEntity)

  @Delete
  public suspend fun delete(item: MessageAttachmentEntity)

  @Query("DELETE FROM message_attachments WHERE channelId=:channelId")
  public suspend fun deleteForChannel(channelId: String)

  @Query("DELETE FROM message_attachments WHERE messageId=:messageId")
  public suspend fun deleteForMessage(messageId: String)

  /**
   * FAILED_PERMANENT also counts as pending here, so permanently failed rows come back together
   * with the retryable ones.
   */
  @Query("SELECT * FROM message_attachments WHERE status IN ('PENDING_UPLOAD','UPLOADING','FAILED_RETRYABLE','FAILED_PERMANENT')")
  public suspend fun pending(): List<MessageAttachmentEntity>

  @Query("SELECT * FROM message_attachments WHERE status='UPLOADED' AND localPath IS NOT NULL")
  public suspend fun consumedWithLocalCopies(): List<MessageAttachmentEntity>

  @Query("UPDATE message_attachments SET status=:status, progress=:progress WHERE id=:id")
  public suspend fun updateProgress(
    id: String,
    status: String,
    progress: Int,
  )

  @Query("UPDATE message_attachments SET status='UPLOADED', storagePath=:storagePath, ciphertextSha256=:ciphertextSha256, progress=100 WHERE id=:id")
  public suspend fun markUploaded(
    id: String,
    storagePath: String,
    ciphertextSha256: String,
  )

  /**
   * Each call adds one to retryCount, for example 2 becomes 3, and always sets the status to
   * FAILED_RETRYABLE.
   */
  @Query("UPDATE message_attachments SET status='FAILED_RETRYABLE', safeErrorCode=:safeErrorCode, retryCount=retryCount+1 WHERE id=:id")
  public suspend fun markFailed(
    id: String,
    safeErrorCode: String,
  )

  /**
   * Only rows already UPLOADED match; the returned Int is the number of rows changed, so 0 means
   * the id was missing or not yet uploaded.
   */
  @Query("UPDATE message_attachments SET status='UPLOADED', localPath=NULL, thumbnailPath=NULL, progress=100, consumedAt=:consumedAt, updatedAt=:consumedAt WHERE id=:id AND status='UPLOADED'")
  public suspend fun markConsumed(id: String, consumedAt: Long): Int
}
