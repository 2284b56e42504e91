/*
 * Reads and writes rows of the messages table through Room's connection API, turning each row into
 * a MessageEntity and back. Apart from insert and the empty markBurnRemoteConfirmed, each method
 * prepares one SQL statement, binds its arguments by 1-based position, steps it and closes it in a
 * finally block. One-shot reads run through performSuspending on a read-only connection, and
 * observed reads are Flows from createFlow. Writes run writable inside a transaction. The unread
 * rule (outgoing = 0, status Sent or Delivered, expiresAt NULL or later than now) is written out
 * in six statements, and dueForBurn uses the opposite expiry test, so a change to one has to be
 * made to all of them.
 */
package com.evterio.comm.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.evterio.comm.data.local.entity.MessageEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * DAO for the messages table. The interface's SQL is written against snake_case columns. Here
 * message_id is id, channel_id is channelId and so on, direction = 'incoming' is outgoing = 0,
 * statuses use the stored MessageStatus names ('Delivered', 'Read', 'Burned'), and a 'dm:'
 * channel is one whose channels row has type 'Direct'. There is no sequence_number column, so
 * rows are ordered by timestamp alone.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * Database whose connections every statement runs on. Flows from createFlow watch this
   * database's invalidation of the messages table, so writes made here through performSuspending
   * are what make observed lists refresh.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call. It holds the INSERT text and the binding
   * of all 17 fields, so a new MessageEntity field needs a column here, a bind call here and a
   * read in each row-mapping block below.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>
  /**
   * Both fields are assigned here rather than where they are declared, so they are set before any
   * method can run.
   */
  init {
    this.__db = __db
    // Anonymous adapter. createQuery gives the SQL and bind fills its placeholders. The 17
    // question marks map in order to the 17 listed columns, and bind must use the same positions.
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      // REPLACE deletes a conflicting row and inserts this one in its place.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `messages` (`id`,`channelId`,`sender`,`encryptedBody`,`timestamp`,`outgoing`,`status`,`destructTimer`,`replyToId`,`remoteMessageId`,`deliveredAt`,`readAt`,`safeErrorCode`,`encryptionVersion`,`expiresAt`,`editedAt`,`editRevision`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills placeholders 1 to 17 in the order of the column list in createQuery. Non-null fields
      // are bound directly. Each nullable field is tested first and bound with bindNull, so a null
      // stays NULL in SQL rather than becoming an empty string or 0.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.channelId)
        statement.bindText(3, entity.sender)
        // The body is stored only as encrypted bytes in a BLOB column.
        statement.bindBlob(4, entity.encryptedBody)
        statement.bindLong(5, entity.timestamp)
        // Booleans are stored as 1 or 0. The unread queries test outgoing = 0.
        val _tmp: Int = if (entity.outgoing) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.status)
        statement.bindText(8, entity.destructTimer)
        // Nullable fields are copied to a local val before the test. This gives Kotlin a stable
        // value to smart-cast to String in the else branch, which a property read could not
        // guarantee.
        val _tmpReplyToId: String? = entity.replyToId
        if (_tmpReplyToId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpReplyToId)
        }
        val _tmpRemoteMessageId: String? = entity.remoteMessageId
        if (_tmpRemoteMessageId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpRemoteMessageId)
        }
        val _tmpDeliveredAt: Long? = entity.deliveredAt
        if (_tmpDeliveredAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpDeliveredAt)
        }
        val _tmpReadAt: Long? = entity.readAt
        if (_tmpReadAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpReadAt)
        }
        val _tmpSafeErrorCode: String? = entity.safeErrorCode
        if (_tmpSafeErrorCode == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSafeErrorCode)
        }
        // encryptionVersion is an Int widened to Long for the INTEGER column. Reads narrow it back
        // with toInt.
        statement.bindLong(14, entity.encryptionVersion.toLong())
        val _tmpExpiresAt: Long? = entity.expiresAt
        if (_tmpExpiresAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpExpiresAt)
        }
        val _tmpEditedAt: Long? = entity.editedAt
        if (_tmpEditedAt == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpEditedAt)
        }
        // Last placeholder. editRevision is stored as written here. Only applyRemoteEdit changes
        // it afterwards.
        statement.bindLong(17, entity.editRevision.toLong())
      }
    }
  }

  /**
   * Writable connection inside a transaction. A row whose key conflicts with an existing row
   * replaces it whole, so every column, including status and receipts, takes the values of item.
   */
  public override suspend fun insert(item: MessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, item)
  }

  /**
   * Emits every message of the channel, oldest first. Rows with the same timestamp have no set
   * order between them. A channel with no rows emits an empty list, not null.
   */
  public override fun observe(channelId: String): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE channelId = ? ORDER BY timestamp ASC"
    // The query re-runs whenever the messages table is invalidated, not only for this channel.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is prepared anew for each run of the flow block, and finally closes it even
      // when a read throws. This keeps a failed run from leaving an open statement on the
      // connection.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, channelId)
        // Positions are looked up by name, so the physical column order of the table does not
        // matter to SELECT *. If a column is renamed or dropped, this throws before any row is
        // read instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfEncryptedBody: Int = getColumnIndexOrThrow(_stmt, "encryptedBody")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDestructTimer: Int = getColumnIndexOrThrow(_stmt, "destructTimer")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfRemoteMessageId: Int = getColumnIndexOrThrow(_stmt, "remoteMessageId")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfEncryptionVersion: Int = getColumnIndexOrThrow(_stmt, "encryptionVersion")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "editRevision")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // step returns true while a row is ready and false once the result is used up. Each pass
        // turns the current row into one MessageEntity.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          // id, channelId, sender, status and destructTimer are read without a null test. These
          // columns are expected to hold text in every row, as insert always binds them.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpEncryptedBody: ByteArray
          // The encrypted bytes are returned as stored. This class never decodes them.
          _tmpEncryptedBody = _stmt.getBlob(_columnIndexOfEncryptedBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          // outgoing was stored as 1 or 0. Any nonzero value reads back as true, so 1 gives an
          // outgoing message and 0 an incoming one.
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDestructTimer: String
          _tmpDestructTimer = _stmt.getText(_columnIndexOfDestructTimer)
          // Each nullable column is tested with isNull before reading. getLong on a NULL column
          // would return 0 and getText could not give back null, so without the test an absent
          // receipt time would look like time 0.
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpRemoteMessageId: String?
          if (_stmt.isNull(_columnIndexOfRemoteMessageId)) {
            _tmpRemoteMessageId = null
          } else {
            _tmpRemoteMessageId = _stmt.getText(_columnIndexOfRemoteMessageId)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpEncryptionVersion: Int
          // The INTEGER is read as Long and narrowed with toInt. Kotlin keeps only the low 32
          // bits, so values written from an Int come back unchanged.
          _tmpEncryptionVersion = _stmt.getLong(_columnIndexOfEncryptionVersion).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          // Arguments are positional and must follow the MessageEntity constructor's parameter
          // order. Several neighbours share a type, such as deliveredAt, readAt, expiresAt and
          // editedAt, which are all Long?, so a reordered constructor would compile but swap
          // values silently.
          _item = MessageEntity(_tmpId,_tmpChannelId,_tmpSender,_tmpEncryptedBody,_tmpTimestamp,_tmpOutgoing,_tmpStatus,_tmpDestructTimer,_tmpReplyToId,_tmpRemoteMessageId,_tmpDeliveredAt,_tmpReadAt,_tmpSafeErrorCode,_tmpEncryptionVersion,_tmpExpiresAt,_tmpEditedAt,_tmpEditRevision)
          _result.add(_item)
        }
        // The list is the value of the try block and therefore the value the flow emits for this
        // run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most limit unread incoming messages of one channel, newest first. With five unread
   * rows at timestamps 10 to 50 and limit 3, the result is 50, 40, 30. A limit of 0 gives an empty
   * list. SQLite treats a negative LIMIT as no limit.
   */
  public override suspend fun recentUnreadIncoming(channelId: String, limit: Int, now: Long): List<MessageEntity> {
    // expiresAt > now leaves out a row expiring exactly at now. dueForBurn takes expiresAt <= now,
    // so at any instant a row with an expiry is either still unread-eligible here or due for burn,
    // never both.
    val _sql: String = "SELECT * FROM messages WHERE channelId = ? AND outgoing = 0 AND status IN ('Sent','Delivered') AND (expiresAt IS NULL OR expiresAt > ?) ORDER BY timestamp DESC LIMIT ?"
    // Read-only connection and no transaction. The rows are a snapshot taken when the call runs,
    // not a live view.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are bound in the order they appear in the SQL: channelId, then now, then
        // limit.
        _stmt.bindText(_argIndex, channelId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        // limit is an Int widened to Long for LIMIT.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfEncryptedBody: Int = getColumnIndexOrThrow(_stmt, "encryptedBody")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDestructTimer: Int = getColumnIndexOrThrow(_stmt, "destructTimer")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfRemoteMessageId: Int = getColumnIndexOrThrow(_stmt, "remoteMessageId")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfEncryptionVersion: Int = getColumnIndexOrThrow(_stmt, "encryptionVersion")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "editRevision")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpEncryptedBody: ByteArray
          _tmpEncryptedBody = _stmt.getBlob(_columnIndexOfEncryptedBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDestructTimer: String
          _tmpDestructTimer = _stmt.getText(_columnIndexOfDestructTimer)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpRemoteMessageId: String?
          if (_stmt.isNull(_columnIndexOfRemoteMessageId)) {
            _tmpRemoteMessageId = null
          } else {
            _tmpRemoteMessageId = _stmt.getText(_columnIndexOfRemoteMessageId)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpEncryptionVersion: Int
          _tmpEncryptionVersion = _stmt.getLong(_columnIndexOfEncryptionVersion).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          // Same positional mapping as in observe. A change to MessageEntity has to be made in
          // each of these blocks.
          _item = MessageEntity(_tmpId,_tmpChannelId,_tmpSender,_tmpEncryptedBody,_tmpTimestamp,_tmpOutgoing,_tmpStatus,_tmpDestructTimer,_tmpReplyToId,_tmpRemoteMessageId,_tmpDeliveredAt,_tmpReadAt,_tmpSafeErrorCode,_tmpEncryptionVersion,_tmpExpiresAt,_tmpEditedAt,_tmpEditRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one row per channel that has at least one message, ordered from the most recently active
   * channel down. Channels whose latest timestamps tie come in no set order. A channel loses its
   * entry once all its rows are deleted.
   */
  public override fun observeLatestActivity(): Flow<List<ChannelActivityRow>> {
    // ChannelActivityRow has only channelId and latestTimestamp, so the columns are named
    // after those fields, and MAX picks the newest timestamp of each channel.
    val _sql: String = "SELECT channelId, MAX(timestamp) AS latestTimestamp FROM messages GROUP BY channelId ORDER BY latestTimestamp DESC"
    // Re-runs on any write to messages, including status changes that leave timestamps as they
    // were. Such runs emit a list equal to the previous one.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The columns are fixed by the query, so their positions are known here.
        val _columnIndexOfChannelId: Int = 0
        // latestTimestamp is read with getLong and no null test. MAX over a group always has at
        // least one row, so the value is NULL only if stored timestamps are NULL.
        val _columnIndexOfLatestTimestamp: Int = 1
        val _result: MutableList<ChannelActivityRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChannelActivityRow
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpLatestTimestamp: Long
          _tmpLatestTimestamp = _stmt.getLong(_columnIndexOfLatestTimestamp)
          _item = ChannelActivityRow(_tmpChannelId,_tmpLatestTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the ids of channels with at least one stored message, each once. There is no ORDER BY,
   * so the list order is not defined and callers should not rely on it.
   */
  public override fun observeChannelIdsWithMessages(): Flow<List<String>> {
    val _sql: String = "SELECT DISTINCT channelId FROM messages"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The only column is at index 0, so no name lookup is needed.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeUnreadIncomingCount(now: Long): Flow<Int> {
    // Unread: incoming, status Sent or Delivered, and not yet expired at now.
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE outgoing = 0 AND status IN ('Sent','Delivered') AND (expiresAt IS NULL OR expiresAt > ?)"
    // now is bound once, so every re-emission compares against the same value.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // now is bound inside the block, so each re-run binds the same captured value. A message
      // that expires after the flow starts is still counted until a new flow is made with a later
      // now.
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        val _result: Int
        // COUNT(*) without GROUP BY always yields exactly one row, so step is true and the
        // fallback to 0 only guards the case where no row comes back.
        if (_stmt.step()) {
          val _tmp: Int
          // The count arrives as Long and is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeUnreadIncomingCount with the same WHERE clause. The two must change
   * together or the badge and a direct read will disagree.
   */
  public override suspend fun unreadIncomingCount(now: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE outgoing = 0 AND status IN ('Sent','Delivered') AND (expiresAt IS NULL OR expiresAt > ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        val _result: Int
        // Zero unread rows still give one row holding 0, so this returns 0, not null.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists channels that have at least one unread incoming message at now. GROUP BY makes each
   * channel appear once however many unread rows it has. Order is not set.
   */
  public override suspend fun unreadChannelIds(now: Long): List<String> {
    val _sql: String = "SELECT channelId FROM messages WHERE outgoing = 0 AND status IN ('Sent','Delivered') AND (expiresAt IS NULL OR expiresAt > ?) GROUP BY channelId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        val _result: MutableList<String> = mutableListOf()
        // The grouped channelId is at column 0. An empty result gives an empty list.
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same unread rule as unreadIncomingCount, narrowed to one channel. Summing this over
   * unreadChannelIds gives the same total as unreadIncomingCount when no write happens between the
   * calls.
   */
  public override suspend fun unreadIncomingCountForChannel(channelId: String, now: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages WHERE channelId = ? AND outgoing = 0 AND status IN ('Sent','Delivered') AND (expiresAt IS NULL OR expiresAt > ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // channelId takes placeholder 1 and now placeholder 2, matching their order in the SQL.
        _stmt.bindText(_argIndex, channelId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one message by its local id and returns null when no row matches. Only the first row
   * is read, so if several rows shared an id the rest would be ignored.
   */
  public override suspend fun `get`(id: String): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfEncryptedBody: Int = getColumnIndexOrThrow(_stmt, "encryptedBody")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDestructTimer: Int = getColumnIndexOrThrow(_stmt, "destructTimer")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfRemoteMessageId: Int = getColumnIndexOrThrow(_stmt, "remoteMessageId")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfEncryptionVersion: Int = getColumnIndexOrThrow(_stmt, "encryptionVersion")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "editRevision")
        // Single-row form of the mapping loop. One step decides between a built entity and null.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpEncryptedBody: ByteArray
          _tmpEncryptedBody = _stmt.getBlob(_columnIndexOfEncryptedBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDestructTimer: String
          _tmpDestructTimer = _stmt.getText(_columnIndexOfDestructTimer)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpRemoteMessageId: String?
          if (_stmt.isNull(_columnIndexOfRemoteMessageId)) {
            _tmpRemoteMessageId = null
          } else {
            _tmpRemoteMessageId = _stmt.getText(_columnIndexOfRemoteMessageId)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpEncryptionVersion: Int
          _tmpEncryptionVersion = _stmt.getLong(_columnIndexOfEncryptionVersion).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          _result = MessageEntity(_tmpId,_tmpChannelId,_tmpSender,_tmpEncryptedBody,_tmpTimestamp,_tmpOutgoing,_tmpStatus,_tmpDestructTimer,_tmpReplyToId,_tmpRemoteMessageId,_tmpDeliveredAt,_tmpReadAt,_tmpSafeErrorCode,_tmpEncryptionVersion,_tmpExpiresAt,_tmpEditedAt,_tmpEditRevision)
        } else {
          // No row for this id. null here is the only sign the message is absent, because no
          // exception is thrown.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot snapshot of the rows that observe emits, with the same filter and the same
   * oldest-first order.
   */
  public override suspend fun rowsForChannel(channelId: String): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE channelId = ? ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, channelId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfEncryptedBody: Int = getColumnIndexOrThrow(_stmt, "encryptedBody")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDestructTimer: Int = getColumnIndexOrThrow(_stmt, "destructTimer")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfRemoteMessageId: Int = getColumnIndexOrThrow(_stmt, "remoteMessageId")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfEncryptionVersion: Int = getColumnIndexOrThrow(_stmt, "encryptionVersion")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "editRevision")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpEncryptedBody: ByteArray
          _tmpEncryptedBody = _stmt.getBlob(_columnIndexOfEncryptedBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDestructTimer: String
          _tmpDestructTimer = _stmt.getText(_columnIndexOfDestructTimer)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpRemoteMessageId: String?
          if (_stmt.isNull(_columnIndexOfRemoteMessageId)) {
            _tmpRemoteMessageId = null
          } else {
            _tmpRemoteMessageId = _stmt.getText(_columnIndexOfRemoteMessageId)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpEncryptionVersion: Int
          _tmpEncryptionVersion = _stmt.getLong(_columnIndexOfEncryptionVersion).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          _item = MessageEntity(_tmpId,_tmpChannelId,_tmpSender,_tmpEncryptedBody,_tmpTimestamp,_tmpOutgoing,_tmpStatus,_tmpDestructTimer,_tmpReplyToId,_tmpRemoteMessageId,_tmpDeliveredAt,_tmpReadAt,_tmpSafeErrorCode,_tmpEncryptionVersion,_tmpExpiresAt,_tmpEditedAt,_tmpEditRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the channel's rows with timestamp up to and including through, oldest first. With
   * through 300, rows at 100, 300 and 301 give 100 and 300. The bound matches
   * deleteForChannelThrough, so this lists exactly what that call would remove if nothing is
   * written in between.
   */
  public override suspend fun rowsForChannelThrough(channelId: String, through: Long): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE channelId = ? AND timestamp <= ? ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, channelId)
        _argIndex = 2
        // through is compared with <=, so a message stamped exactly at through is included.
        _stmt.bindLong(_argIndex, through)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfEncryptedBody: Int = getColumnIndexOrThrow(_stmt, "encryptedBody")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDestructTimer: Int = getColumnIndexOrThrow(_stmt, "destructTimer")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfRemoteMessageId: Int = getColumnIndexOrThrow(_stmt, "remoteMessageId")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfEncryptionVersion: Int = getColumnIndexOrThrow(_stmt, "encryptionVersion")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "editRevision")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpEncryptedBody: ByteArray
          _tmpEncryptedBody = _stmt.getBlob(_columnIndexOfEncryptedBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDestructTimer: String
          _tmpDestructTimer = _stmt.getText(_columnIndexOfDestructTimer)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpRemoteMessageId: String?
          if (_stmt.isNull(_columnIndexOfRemoteMessageId)) {
            _tmpRemoteMessageId = null
          } else {
            _tmpRemoteMessageId = _stmt.getText(_columnIndexOfRemoteMessageId)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpEncryptionVersion: Int
          _tmpEncryptionVersion = _stmt.getLong(_columnIndexOfEncryptionVersion).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          _item = MessageEntity(_tmpId,_tmpChannelId,_tmpSender,_tmpEncryptedBody,_tmpTimestamp,_tmpOutgoing,_tmpStatus,_tmpDestructTimer,_tmpReplyToId,_tmpRemoteMessageId,_tmpDeliveredAt,_tmpReadAt,_tmpSafeErrorCode,_tmpEncryptionVersion,_tmpExpiresAt,_tmpEditedAt,_tmpEditRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun burnedOutgoingAwaitingRemote(): List<MessageEntity> {
    // Direct channel ids carry no 'dm:' prefix here, so the channel is tested against the
    // channels table instead.
    val _sql: String = "SELECT * FROM messages WHERE status = 'Burned' AND outgoing = 1 AND channelId IN (SELECT id FROM channels WHERE type = 'Direct') AND deliveredAt IS NULL AND readAt IS NULL"
    // Returns outgoing messages already marked Burned in Direct channels for which neither a
    // delivery nor a read receipt has been recorded. Once markDelivered or markRead sets a time on
    // a row, the row leaves this list. burnById itself leaves deliveredAt and readAt as they were.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfEncryptedBody: Int = getColumnIndexOrThrow(_stmt, "encryptedBody")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDestructTimer: Int = getColumnIndexOrThrow(_stmt, "destructTimer")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfRemoteMessageId: Int = getColumnIndexOrThrow(_stmt, "remoteMessageId")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfEncryptionVersion: Int = getColumnIndexOrThrow(_stmt, "encryptionVersion")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "editRevision")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpEncryptedBody: ByteArray
          _tmpEncryptedBody = _stmt.getBlob(_columnIndexOfEncryptedBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDestructTimer: String
          _tmpDestructTimer = _stmt.getText(_columnIndexOfDestructTimer)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpRemoteMessageId: String?
          if (_stmt.isNull(_columnIndexOfRemoteMessageId)) {
            _tmpRemoteMessageId = null
          } else {
            _tmpRemoteMessageId = _stmt.getText(_columnIndexOfRemoteMessageId)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpEncryptionVersion: Int
          _tmpEncryptionVersion = _stmt.getLong(_columnIndexOfEncryptionVersion).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          _item = MessageEntity(_tmpId,_tmpChannelId,_tmpSender,_tmpEncryptedBody,_tmpTimestamp,_tmpOutgoing,_tmpStatus,_tmpDestructTimer,_tmpReplyToId,_tmpRemoteMessageId,_tmpDeliveredAt,_tmpReadAt,_tmpSafeErrorCode,_tmpEncryptionVersion,_tmpExpiresAt,_tmpEditedAt,_tmpEditRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest timestamp among incoming messages of the channel that have a readAt. Rows marked read
   * by markChannelRead or markIncomingReadThrough count here. Returns null when the channel has
   * none.
   */
  public override suspend fun latestReadIncomingTimestamp(channelId: String): Long? {
    val _sql: String = "SELECT MAX(timestamp) FROM messages WHERE channelId = ? AND outgoing = 0 AND readAt IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, channelId)
        // MAX over no rows gives one row holding NULL, which reads back as null.
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            // A non-null value is the MAX of timestamps, not a readAt time. It tells how far the
            // channel has been read, not when.
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a message whose local id or remoteMessageId equals remoteId, so a caller can pass either
   * kind of id. LIMIT 1 returns one row. If the value matches one row's id and another row's
   * remote id, which of them comes back is not set by the query.
   */
  public override suspend fun getByRemoteId(remoteId: String): MessageEntity? {
    // There is no delivery_id column. markRemote stores the remote id in remoteMessageId, so
    // that column stands in for it.
    val _sql: String = "SELECT * FROM messages WHERE id = ? OR (remoteMessageId IS NOT NULL AND remoteMessageId = ?) LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, remoteId)
        _argIndex = 2
        _stmt.bindText(_argIndex, remoteId)
        // remoteId appears twice in the query and is bound at both positions.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfEncryptedBody: Int = getColumnIndexOrThrow(_stmt, "encryptedBody")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDestructTimer: Int = getColumnIndexOrThrow(_stmt, "destructTimer")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfRemoteMessageId: Int = getColumnIndexOrThrow(_stmt, "remoteMessageId")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfEncryptionVersion: Int = getColumnIndexOrThrow(_stmt, "encryptionVersion")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "editRevision")
        // Returns null when neither column matches.
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpEncryptedBody: ByteArray
          _tmpEncryptedBody = _stmt.getBlob(_columnIndexOfEncryptedBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDestructTimer: String
          _tmpDestructTimer = _stmt.getText(_columnIndexOfDestructTimer)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpRemoteMessageId: String?
          if (_stmt.isNull(_columnIndexOfRemoteMessageId)) {
            _tmpRemoteMessageId = null
          } else {
            _tmpRemoteMessageId = _stmt.getText(_columnIndexOfRemoteMessageId)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpEncryptionVersion: Int
          _tmpEncryptionVersion = _stmt.getLong(_columnIndexOfEncryptionVersion).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          _result = MessageEntity(_tmpId,_tmpChannelId,_tmpSender,_tmpEncryptedBody,_tmpTimestamp,_tmpOutgoing,_tmpStatus,_tmpDestructTimer,_tmpReplyToId,_tmpRemoteMessageId,_tmpDeliveredAt,_tmpReadAt,_tmpSafeErrorCode,_tmpEncryptionVersion,_tmpExpiresAt,_tmpEditedAt,_tmpEditRevision)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row whose expiresAt is at or before now, in any channel and any status. With now
   * 1000, a row expiring at 1000 is due and one at 1001 is not. Rows with no expiry are never
   * returned.
   */
  public override suspend fun dueForBurn(now: Long): List<MessageEntity> {
    // No ORDER BY, so due rows come in no set order. burnById clears expiresAt, so a row it has
    // burned is not returned again.
    val _sql: String = "SELECT * FROM messages WHERE expiresAt IS NOT NULL AND expiresAt <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now is the only argument. The value is compared as a stored Long, so it must use the
        // same time unit as expiresAt.
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfEncryptedBody: Int = getColumnIndexOrThrow(_stmt, "encryptedBody")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDestructTimer: Int = getColumnIndexOrThrow(_stmt, "destructTimer")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfRemoteMessageId: Int = getColumnIndexOrThrow(_stmt, "remoteMessageId")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfEncryptionVersion: Int = getColumnIndexOrThrow(_stmt, "encryptionVersion")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "editRevision")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpEncryptedBody: ByteArray
          _tmpEncryptedBody = _stmt.getBlob(_columnIndexOfEncryptedBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDestructTimer: String
          _tmpDestructTimer = _stmt.getText(_columnIndexOfDestructTimer)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpRemoteMessageId: String?
          if (_stmt.isNull(_columnIndexOfRemoteMessageId)) {
            _tmpRemoteMessageId = null
          } else {
            _tmpRemoteMessageId = _stmt.getText(_columnIndexOfRemoteMessageId)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpEncryptionVersion: Int
          _tmpEncryptionVersion = _stmt.getLong(_columnIndexOfEncryptionVersion).toInt()
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          _item = MessageEntity(_tmpId,_tmpChannelId,_tmpSender,_tmpEncryptedBody,_tmpTimestamp,_tmpOutgoing,_tmpStatus,_tmpDestructTimer,_tmpReplyToId,_tmpRemoteMessageId,_tmpDeliveredAt,_tmpReadAt,_tmpSafeErrorCode,_tmpEncryptionVersion,_tmpExpiresAt,_tmpEditedAt,_tmpEditRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Earliest expiry among all rows, or null when no row has one.
   */
  public override suspend fun nextExpiryAt(): Long? {
    val _sql: String = "SELECT MIN(expiresAt) FROM messages WHERE expiresAt IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            // MIN over no matching rows still returns one row holding NULL, which the isNull test
            // above turns into null. The else branch is a fallback that step does not normally
            // reach.
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the expiry of one message outright, replacing any earlier value, in a transaction. An
   * unknown id changes no row and raises no error. The new value is picked up by dueForBurn and
   * nextExpiryAt and by the expiry tests of the unread queries.
   */
  public override suspend fun setExpiresAt(id: String, expiresAt: Long) {
    // There is no ttl_seconds column to clear. The burn length stays in destructTimer.
    val _sql: String = "UPDATE messages SET expiresAt = ? WHERE id = ?"
    // Writable connection in a transaction. The UPDATE runs with one step call and its changed-row
    // count is not read.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, expiresAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun burnById(id: String, emptyBody: ByteArray) {
    // safeErrorCode stands in for error_text, and is cleared along with the body. The expiry is
    // cleared too: a burned row is no longer due, so dueForBurn and nextExpiryAt stop finding it.
    val _sql: String = "UPDATE messages SET encryptedBody = ?, status = 'Burned', safeErrorCode = NULL, expiresAt = NULL WHERE id = ?"
    // After this the status is Burned. markDelivered skips Burned rows, markRead skips them, and
    // the unread queries leave them out because they accept only Sent and Delivered. A burned row
    // therefore stays Burned under any later receipt.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // emptyBody replaces the encrypted bytes as given. This method neither checks its length
        // nor builds it.
        _stmt.bindBlob(_argIndex, emptyBody)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * messages has no burned_remote_confirmed column, so there is nothing to record and no statement
   * runs. burnedOutgoingAwaitingRemote does not test that flag either, so its result is the same.
   */
  public override suspend fun markBurnRemoteConfirmed(id: String) {
  }

  /**
   * Sets status and error together on one message. Passing a null error binds NULL, which clears
   * any earlier error text along with the status change.
   */
  public override suspend fun updateStatus(id: String, status: String, error: String?) {
    // The error goes into safeErrorCode, which stands in for error_text.
    val _sql: String = "UPDATE messages SET status = ?, safeErrorCode = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        // The null test picks bindNull or bindText for placeholder 2, so the nullable argument
        // maps to SQL NULL.
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        // An unknown id updates nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records a delivery receipt for the row whose id or remoteMessageId equals remoteId. Rows
   * already Read or Burned are not touched. A receipt older than the stored deliveredAt is
   * skipped: with deliveredAt 2000, a receipt at 1500 changes nothing and one at 2500 sets 2500.
   */
  public override suspend fun markDelivered(remoteId: String, status: String, timestamp: Long) {
    // The status is fixed by the query, so the status argument is not bound. There is no
    // outgoing_status_updated_at column, so only deliveredAt guards against stale receipts.
    val _sql: String = "UPDATE messages SET status = 'Delivered', deliveredAt = ? WHERE (id = ? OR remoteMessageId = ?) AND (deliveredAt IS NULL OR deliveredAt <= ?) AND status NOT IN ('Read','Burned')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // timestamp is bound twice, at placeholder 1 as the new deliveredAt and at placeholder 4
        // as the staleness bound. remoteId fills placeholders 2 and 3.
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 2
        _stmt.bindText(_argIndex, remoteId)
        _argIndex = 3
        _stmt.bindText(_argIndex, remoteId)
        _argIndex = 4
        // A receipt equal to the stored time passes the <= test and rewrites the same value, so a
        // repeated receipt is harmless.
        _stmt.bindLong(_argIndex, timestamp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records a read receipt. Read may come from Sent or Delivered, so a read receipt that arrives
   * before the delivery one still applies. markDelivered later leaves the row Read because it
   * skips Read rows.
   */
  public override suspend fun markRead(remoteId: String, status: String, timestamp: Long) {
    // As in markDelivered, the status argument is not bound and only readAt guards against
    // stale receipts.
    val _sql: String = "UPDATE messages SET status = 'Read', readAt = ? WHERE (id = ? OR remoteMessageId = ?) AND (readAt IS NULL OR readAt <= ?) AND status != 'Burned'"
    // Only Burned is excluded. A row already Read is updated again when the new readAt is not
    // older: with readAt 3000, a receipt at 2000 is ignored and one at 4000 sets 4000.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // timestamp is bound twice, as the value written and as the staleness bound, and remoteId
        // matches either id column.
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 2
        _stmt.bindText(_argIndex, remoteId)
        _argIndex = 3
        _stmt.bindText(_argIndex, remoteId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, timestamp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the channel's rows stamped up to and including through. Rows after through stay, so a
   * later message survives a clear that ran before it arrived.
   */
  public override suspend fun deleteForChannelThrough(channelId: String, through: Long) {
    val _sql: String = "DELETE FROM messages WHERE channelId = ? AND timestamp <= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, channelId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, through)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row of the channel. A channel with no rows is a no-op and does not fail.
   */
  public override suspend fun deleteForChannel(channelId: String) {
    val _sql: String = "DELETE FROM messages WHERE channelId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, channelId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one message by local id. It does not look at remoteMessageId, so a remote id passed
   * here deletes nothing unless it is also a local id.
   */
  public override suspend fun deleteById(id: String) {
    val _sql: String = "DELETE FROM messages WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the remote id and a new status on the local row after the server accepts it, and
   * optionally sets an expiry. With a stored expiresAt of 5000, passing null keeps 5000 and
   * passing 7000 writes 7000.
   */
  public override suspend fun markRemote(id: String, status: String, remoteId: String, expiresAt: Long?) {
    // remoteMessageId also serves as delivery_id, so the remote id is written once.
    val _sql: String = "UPDATE messages SET remoteMessageId = ?, status = ?, expiresAt = COALESCE(?, expiresAt) WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, remoteId)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        _argIndex = 3
        // bindNull here is what lets COALESCE fall back to the current column value. A null cannot
        // clear an existing expiry through this method.
        if (expiresAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, expiresAt)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        // A null expiresAt binds NULL, and COALESCE then keeps the stored expiry.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the body and edit fields of one message. The WHERE clause tests only id, so the
   * statement itself never compares editRevision with the stored value. Status, receipts and
   * expiry stay as they were.
   */
  public override suspend fun applyRemoteEdit(id: String, encryptedBody: ByteArray, editedAt: Long, editRevision: Int) {
    // There are no edit_history or extras_plaintext columns to clear. The revision is stored so
    // that sync applies an edit only once.
    val _sql: String = "UPDATE messages SET encryptedBody = ?, editedAt = ?, editRevision = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindBlob(_argIndex, encryptedBody)
        _argIndex = 2
        _stmt.bindLong(_argIndex, editedAt)
        _argIndex = 3
        // editRevision is an Int widened to Long and stored as given.
        _stmt.bindLong(_argIndex, editRevision.toLong())
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Renames a row's primary id from placeholderId to localReplyId and sets its status to Sent.
   * Nothing else is touched, so other rows whose replyToId holds placeholderId keep that value. An
   * unknown placeholderId changes nothing.
   */
  public override suspend fun resolveReplyPlaceholder(placeholderId: String, localReplyId: String) {
    // The new id is placeholder 1 and the old id placeholder 2. Swapping them would look up the
    // row by its new id and find nothing.
    val _sql: String = "UPDATE messages SET id = ?, status = 'Sent' WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, localReplyId)
        _argIndex = 2
        _stmt.bindText(_argIndex, placeholderId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks every unread incoming message of the channel Read and stamps it with timestamp. Unlike
   * markIncomingReadThrough it ignores timestamp bounds and expiry, so rows already past their
   * expiry are marked Read too.
   */
  public override suspend fun markChannelRead(channelId: String, status: String, timestamp: Long) {
    // The status is fixed by the query, so the status argument is not bound.
    val _sql: String = "UPDATE messages SET status = 'Read', readAt = ? WHERE channelId = ? AND outgoing = 0 AND status IN ('Sent','Delivered')"
    // Only Sent and Delivered rows change, so running it twice with a later timestamp leaves the
    // first readAt in place.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 2
        _stmt.bindText(_argIndex, channelId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks unread incoming messages of the channel read up to and including through, skipping rows
   * already expired at now, and returns how many changed. With through 300 and now 1000, rows at
   * 100 (no expiry), 200 (expiresAt 900) and 400 give 1: the 200 row expired and 400 is after
   * through.
   */
  public override suspend fun markIncomingReadThrough(channelId: String, through: Long, readAt: Long, now: Long): Int {
    // readAt is bound separately from now, so the stamp written can differ from the instant used
    // for the expiry test.
    val _sql: String = "UPDATE messages SET status = 'Read', readAt = ? WHERE channelId = ? AND outgoing = 0 AND status IN ('Sent','Delivered') AND timestamp <= ? AND (expiresAt IS NULL OR expiresAt > ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, readAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, channelId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, through)
        _argIndex = 4
        _stmt.bindLong(_argIndex, now)
        // The change count is read on the same connection right after step().
        _stmt.step()
        // The total-changes count for this UPDATE is the block's value and so the method's Int
        // result. It must be read before any other statement runs on the connection.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Starts burn timers on incoming rows of a non-Direct channel whose readAt equals timestamp
   * exactly. It should therefore run after markChannelRead or markIncomingReadThrough with the
   * same read time. With timestamp 1000 and Minutes5, expiresAt becomes 1000 + 300 * 1000 =
   * 301000.
   */
  public override suspend fun startReadBurnsForChannel(channelId: String, timestamp: Long) {
    // There is no ttl_seconds column. The burn length is derived from destructTimer with the
    // same seconds as DisappearingMessagePolicy. Off, OnRead and any other value give NULL,
    // so expiresAt becomes NULL for them.
    val _sql: String = "UPDATE messages SET expiresAt = ? + (CASE destructTimer WHEN 'Seconds30' THEN 30 WHEN 'Minutes5' THEN 300 WHEN 'Hour1' THEN 3600 WHEN 'Hours24' THEN 86400 ELSE NULL END * 1000) WHERE channelId = ? AND outgoing = 0 AND readAt = ? AND channelId NOT IN (SELECT id FROM channels WHERE type = 'Direct')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // timestamp is bound twice: placeholder 1 is the start time added to the burn length, and
        // placeholder 3 selects rows read at that instant. A row read at another time is not
        // touched.
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 2
        _stmt.bindText(_argIndex, channelId)
        _argIndex = 3
        // Rows of Direct channels are never changed here, whatever their readAt. Running again
        // with the same timestamp writes the same expiry, so a repeat does not extend a timer.
        _stmt.bindLong(_argIndex, timestamp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Holds no state. It only reports the converter classes this implementation needs, which here is
   * none.
   */
  public companion object {
    /**
     * No type converters: booleans are mapped inline, and the body is stored as a ByteArray.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
