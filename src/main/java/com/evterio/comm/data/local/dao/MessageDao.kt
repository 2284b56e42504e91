/*
 * Reads and writes the messages table for channel timelines, unread counts, delivery receipts and
 * timed burning. Outgoing rows can be matched by message_id or, once markRemote has run, by
 * delivery_id, which is how getByRemoteId, markDelivered and markRead match rows by a remote id.
 * Unread in these queries means an incoming row with status sent, delivered or edited whose
 * expires_at is null or still after now. Expiry is set by setExpiresAt, markRemote or
 * startReadBurnsForChannel; nextExpiryAt and dueForBurn find it, and burnById clears it.
 */
package com.evterio.comm.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evterio.comm.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Rows sort by sequence_number, and timestamp only breaks ties between equal sequence numbers.
     */
    @Query("SELECT * FROM messages WHERE channel_id = :channelId ORDER BY sequence_number ASC, timestamp ASC")
    fun observe(channelId: String): Flow<List<MessageEntity>>

    /**
     * Newest first, capped at limit, so the caller gets the most recent unread rows rather than
     * the oldest.
     */
    @Query("SELECT * FROM messages WHERE channel_id = :channelId AND direction = 'incoming' AND status IN ('sent','delivered','edited') AND (expires_at IS NULL OR expires_at > :now) ORDER BY sequence_number DESC, timestamp DESC LIMIT :limit")
    suspend fun recentUnreadIncoming(channelId: String, limit: Int, now: Long = System.currentTimeMillis()): List<MessageEntity>

    /**
     * Gives one row per channel, ordered so the channel with the newest message comes first;
     * latestAt is that channel's largest timestamp.
     */
    @Query("SELECT message_id AS remoteId, channel_id AS channelId, MAX(timestamp) AS latestAt FROM messages GROUP BY channel_id ORDER BY latestAt DESC")
    fun observeLatestActivity(): Flow<List<ChannelActivityRow>>

    @Query("SELECT DISTINCT channel_id FROM messages")
    fun observeChannelIdsWithMessages(): Flow<List<String>>

    /**
     * The default now is evaluated once, when the Flow is created, so later emissions still
     * compare expiry against that same instant.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE direction = 'incoming' AND status IN ('sent','delivered','edited') AND (expires_at IS NULL OR expires_at > :now)")
    fun observeUnreadIncomingCount(now: Long = System.currentTimeMillis()): Flow<Int>

    @Query("SELECT COUNT(*) FROM messages WHERE direction = 'incoming' AND status IN ('sent','delivered','edited') AND (expires_at IS NULL OR expires_at > :now)")
    suspend fun unreadIncomingCount(now: Long = System.currentTimeMillis()): Int

    /**
     * Grouping yields each channel with at least one unread row exactly once.
     */
    @Query("SELECT channel_id FROM messages WHERE direction = 'incoming' AND status IN ('sent','delivered','edited') AND (expires_at IS NULL OR expires_at > :now) GROUP BY channel_id")
    suspend fun unreadChannelIds(now: Long = System.currentTimeMillis()): List<String>

    @Query("SELECT COUNT(*) FROM messages WHERE channel_id = :channelId AND direction = 'incoming' AND status IN ('sent','delivered','edited') AND (expires_at IS NULL OR expires_at > :now)")
    suspend fun unreadIncomingCountForChannel(channelId: String, now: Long = System.currentTimeMillis()): Int

    @Query("SELECT * FROM messages WHERE message_id = :id")
    suspend fun get(id: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE channel_id = :channelId ORDER BY sequence_number ASC, timestamp ASC")
    suspend fun rowsForChannel(channelId: String): List<MessageEntity>

    /**
     * Uses the same inclusive timestamp <= through bound as deleteForChannelThrough, so both calls
     * cover the same rows when given the same through value.
     */
    @Query("SELECT * FROM messages WHERE channel_id = :channelId AND timestamp <= :through ORDER BY sequence_number ASC, timestamp ASC")
    suspend fun rowsForChannelThrough(channelId: String, through: Long): List<MessageEntity>

    /**
     * Matches outgoing burned rows in channels whose id starts with dm: for which neither a
     * delivery nor a read has been recorded.
     */
    @Query("SELECT * FROM messages WHERE status = 'burned' AND direction = 'outgoing' AND channel_id LIKE 'dm:%' AND delivered_at IS NULL AND read_at IS NULL")
    suspend fun burnedOutgoingAwaitingRemote(): List<MessageEntity>

    /**
     * Returns null when no incoming row in the channel has been read.
     */
    @Query("SELECT MAX(timestamp) FROM messages WHERE channel_id = :channelId AND direction = 'incoming' AND read_at IS NOT NULL")
    suspend fun latestReadIncomingTimestamp(channelId: String): Long?

    @Query("SELECT * FROM messages WHERE message_id = :remoteId OR (delivery_id IS NOT NULL AND delivery_id = :remoteId) LIMIT 1")
    suspend fun getByRemoteId(remoteId: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE expires_at IS NOT NULL AND expires_at <= :now")
    suspend fun dueForBurn(now: Long): List<MessageEntity>

    /**
     * Null when no row has an expiry; a row whose expiry equals now is already returned by
     * dueForBurn, because that query is inclusive while the unread queries need expires_at > now.
     */
    @Query("SELECT MIN(expires_at) FROM messages WHERE expires_at IS NOT NULL")
    suspend fun nextExpiryAt(): Long?

    @Query("UPDATE messages SET expires_at = :expiresAt, ttl_seconds = NULL WHERE message_id = :id")
    suspend fun setExpiresAt(id: String, expiresAt: Long)

    /**
     * The row stays in place. Its body becomes the caller's emptyBody; any error and the expiry
     * are cleared, so the row is not due again. markDelivered and markRead skip 'burned' rows
     * afterwards.
     */
    @Query("UPDATE messages SET encrypted_body = :emptyBody, status = 'burned', error_text = NULL, expires_at = NULL WHERE message_id = :id")
    suspend fun burnById(id: String, emptyBody: ByteArray)

    @Query("UPDATE messages SET burned_remote_confirmed = 1 WHERE message_id = :id")
    suspend fun markBurnRemoteConfirmed(id: String)

    /**
     * Passing no error clears any stored error_text, because error defaults to null.
     */
    @Query("UPDATE messages SET status = :status, error_text = :error WHERE message_id = :id")
    suspend fun updateStatus(id: String, status: String, error: String? = null)

    /**
     * Applies only if timestamp is not older than the stored delivered_at and
     * outgoing_status_updated_at, so a late receipt cannot roll state back; for example, with
     * delivered_at 500 a receipt at 400 changes nothing. Rows already read or burned keep their
     * status.
     */
    @Query("UPDATE messages SET status = 'delivered', delivered_at = :timestamp, outgoing_status_updated_at = :timestamp WHERE (message_id = :remoteId OR delivery_id = :remoteId) AND (delivered_at IS NULL OR delivered_at <= :timestamp) AND (outgoing_status_updated_at IS NULL OR outgoing_status_updated_at <= :timestamp) AND status NOT IN ('read','burned')")
    suspend fun markDelivered(remoteId: String, status: String, timestamp: Long)

    /**
     * Same ordering guard as markDelivered, except that only burned rows are excluded, so a read
     * receipt can overtake a delivery.
     */
    @Query("UPDATE messages SET status = 'read', read_at = :timestamp, outgoing_status_updated_at = :timestamp WHERE (message_id = :remoteId OR delivery_id = :remoteId) AND (read_at IS NULL OR read_at <= :timestamp) AND (outgoing_status_updated_at IS NULL OR outgoing_status_updated_at <= :timestamp) AND status != 'burned'")
    suspend fun markRead(remoteId: String, status: String, timestamp: Long)

    /**
     * A row with the same primary key is replaced as a whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: MessageEntity)

    @Query("DELETE FROM messages WHERE channel_id = :channelId AND timestamp <= :through")
    suspend fun deleteForChannelThrough(channelId: String, through: Long)

    @Query("DELETE FROM messages WHERE channel_id = :channelId")
    suspend fun deleteForChannel(channelId: String)

    @Query("DELETE FROM messages WHERE message_id = :id")
    suspend fun deleteById(id: String)

    /**
     * Writes the remote id into both remote_message_id and delivery_id. A null expiresAt keeps the
     * existing expiry through COALESCE.
     */
    @Query("UPDATE messages SET remote_message_id = :remoteId, delivery_id = :remoteId, status = :status, expires_at = COALESCE(:expiresAt, expires_at) WHERE message_id = :id")
    suspend fun markRemote(id: String, status: String, remoteId: String, expiresAt: Long? = null)

    /**
     * Clears edit_history and extras_plaintext along with swapping in the new body.
     */
    @Query("UPDATE messages SET encrypted_body = :encryptedBody, edited_at = :editedAt, edit_history = NULL, extras_plaintext = NULL WHERE message_id = :id")
    suspend fun applyRemoteEdit(id: String, encryptedBody: ByteArray, editedAt: Long, editRevision: Int)

    /**
     * Changes the row's primary key from the placeholder id to the local reply id and sets its
     * status to sent.
     */
    @Query("UPDATE messages SET message_id = :localReplyId, status = 'sent' WHERE message_id = :placeholderId")
    suspend fun resolveReplyPlaceholder(placeholderId: String, localReplyId: String)

    /**
     * Every matched row gets the same read_at, which startReadBurnsForChannel later uses to find
     * them.
     */
    @Query("UPDATE messages SET status = 'read', read_at = :timestamp WHERE channel_id = :channelId AND direction = 'incoming' AND status IN ('sent','delivered','edited')")
    suspend fun markChannelRead(channelId: String, status: String, timestamp: Long)

    // Returns the number of incoming messages marked as read.
    @Query("UPDATE messages SET status = 'read', read_at = :readAt WHERE channel_id = :channelId AND direction = 'incoming' AND status IN ('sent','delivered','edited') AND timestamp <= :through AND (expires_at IS NULL OR expires_at > :now)")
    suspend fun markIncomingReadThrough(
        channelId: String,
        through: Long,
        readAt: Long,
        now: Long = System.currentTimeMillis()
    ): Int

    /**
     * Only rows whose read_at equals timestamp exactly are affected, so it must follow a
     * read-marking call made with that same timestamp. Example: read_at 1,000,000 and ttl_seconds
     * 30 give expires_at 1,030,000. Channels whose id starts with dm: are skipped.
     */
    @Query("UPDATE messages SET expires_at = :timestamp + (ttl_seconds * 1000) WHERE channel_id = :channelId AND direction = 'incoming' AND read_at = :timestamp AND channel_id NOT LIKE 'dm:%'")
    suspend fun startReadBurnsForChannel(channelId: String, timestamp: Long)
}
