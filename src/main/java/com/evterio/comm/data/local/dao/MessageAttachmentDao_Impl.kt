/*
 * Keeps attachment rows of the message_attachments table in a RoomDatabase handed in at
 * construction, and converts them to and from MessageAttachmentEntity. Each write runs through
 * performSuspending in a writable transaction: upsert, delete, the status-changing updates and the
 * bulk deletes. One-shot reads run on a read-only connection without a transaction. The two
 * observe methods return Flows that re-run their query whenever message_attachments is
 * invalidated, so writes made through this class make them emit again. Every read maps a row the
 * same way: column positions are found by name once per run, nullable columns are tested with
 * isNull, and 1/0 flags become Boolean through a non-zero test.
 */
package com.evterio.comm.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds no cached rows of its own. Each method goes to the database on each call, and the only
 * state shared between calls is the database and the two adapters built in init.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "REDUNDANT_NULLABLE", "REMOVAL")
public class MessageAttachmentDao_Impl(
  __db: RoomDatabase,
) : MessageAttachmentDao {
  /**
   * The database every method runs against. It is passed to performSuspending and createFlow,
   * which obtain a connection for the block and hand it the prepared work.
   */
  private val __db: RoomDatabase

  /**
   * Deletes by primary key alone. Only id is bound, so every other field of the entity passed to
   * delete() is ignored, and an entity with outdated fields still removes the row.
   */
  private val __deleteAdapterOfMessageAttachmentEntity: EntityDeleteOrUpdateAdapter<MessageAttachmentEntity>

  /**
   * Pairs the insert adapter with the update adapter built below. upsert() tries the INSERT first
   * and, when that hits a unique-constraint conflict on the row, runs the UPDATE instead. One call
   * therefore either creates a row or overwrites the existing row with the same id.
   */
  private val __upsertAdapterOfMessageAttachmentEntity: EntityUpsertAdapter<MessageAttachmentEntity>

  /**
   * The adapters are built once here and reused by every delete and upsert call. They hold SQL
   * text and bind logic only; a connection is supplied per call.
   */
  init {
    this.__db = __db
    __deleteAdapterOfMessageAttachmentEntity = object : EntityDeleteOrUpdateAdapter<MessageAttachmentEntity>() {
      // A single placeholder for the key. If no row has that id, the statement changes nothing and
      // raises no error.
      protected override fun createQuery(): String = "DELETE FROM `message_attachments` WHERE `id` = ?"

      // Position 1 is the only placeholder, so this is the whole binding for a delete.
      protected override fun bind(statement: SQLiteStatement, entity: MessageAttachmentEntity) {
        statement.bindText(1, entity.id)
      }
    }
    // The insert half of the upsert. Its column list and bind positions must stay in step with the
    // UPDATE half and with every read below.
    __upsertAdapterOfMessageAttachmentEntity = EntityUpsertAdapter<MessageAttachmentEntity>(object : EntityInsertAdapter<MessageAttachmentEntity>() {
      // The column order here fixes the bind positions used in bind(): id is 1, localUri is 7,
      // encryptedSecret is 10, consumedAt is 18. Adding a column means editing this list, both
      // bind bodies, the UPDATE text and each read mapping, in the same order.
      protected override fun createQuery(): String = "INSERT INTO `message_attachments` (`id`,`messageId`,`channelId`,`displayName`,`mimeType`,`sizeBytes`,`localUri`,`encryptedCachePath`,`storagePath`,`encryptedSecret`,`ciphertextSha256`,`outgoing`,`status`,`progress`,`createdAt`,`safeErrorCode`,`viewOnce`,`consumedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills all 18 placeholders from the entity. Non-null fields bind directly. Each nullable
      // field is checked first so that an absent value is stored as SQL NULL, which the reads turn
      // back into Kotlin null.
      protected override fun bind(statement: SQLiteStatement, entity: MessageAttachmentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.messageId)
        statement.bindText(3, entity.channelId)
        statement.bindText(4, entity.displayName)
        statement.bindText(5, entity.mimeType)
        // sizeBytes is a Long and is stored as a SQLite integer without conversion.
        statement.bindLong(6, entity.sizeBytes)
        val _tmpLocalUri: String? = entity.localUri
        if (_tmpLocalUri == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLocalUri)
        }
        val _tmpEncryptedCachePath: String? = entity.encryptedCachePath
        if (_tmpEncryptedCachePath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpEncryptedCachePath)
        }
        val _tmpStoragePath: String? = entity.storagePath
        if (_tmpStoragePath == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpStoragePath)
        }
        // The secret is bound as a BLOB byte for byte and read back with getBlob, so no text
        // encoding is applied to it on either side.
        val _tmpEncryptedSecret: ByteArray? = entity.encryptedSecret
        if (_tmpEncryptedSecret == null) {
          statement.bindNull(10)
        } else {
          statement.bindBlob(10, _tmpEncryptedSecret)
        }
        val _tmpCiphertextSha256: String? = entity.ciphertextSha256
        if (_tmpCiphertextSha256 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpCiphertextSha256)
        }
        // SQLite has no boolean type, so outgoing is stored as 1 or 0. Reads treat any non-zero
        // value as true.
        val _tmp: Long = if (entity.outgoing) 1L else 0L
        statement.bindLong(12, _tmp)
        statement.bindText(13, entity.status)
        // progress is widened from Int to Long for binding. Every Int fits, so a value such as 40
        // is stored and read back as 40.
        statement.bindLong(14, entity.progress.toLong())
        // createdAt is the sort key of observeForMessage, observeForChannel, pending and
        // rowsForChannel. Rows with equal createdAt have no defined relative order in those
        // results.
        statement.bindLong(15, entity.createdAt)
        val _tmpSafeErrorCode: String? = entity.safeErrorCode
        if (_tmpSafeErrorCode == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpSafeErrorCode)
        }
        // viewOnce is stored as 1 or 0. The WHERE clauses of markConsumed and
        // consumedWithLocalCopies match it with viewOnce=1, so only the value 1 counts there.
        val _tmp_1: Long = if (entity.viewOnce) 1L else 0L
        statement.bindLong(17, _tmp_1)
        // consumedAt is NULL until markConsumed sets it. Writing a non-null value here through
        // upsert makes later markConsumed calls on the row change nothing.
        val _tmpConsumedAt: Long? = entity.consumedAt
        if (_tmpConsumedAt == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpConsumedAt)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<MessageAttachmentEntity>() {
      // Eighteen SET placeholders plus the WHERE key as a 19th. id is in the SET list too and is
      // assigned its own value, so the update rewrites every other column of the matched row.
      protected override fun createQuery(): String = "UPDATE `message_attachments` SET `id` = ?,`messageId` = ?,`channelId` = ?,`displayName` = ?,`mimeType` = ?,`sizeBytes` = ?,`localUri` = ?,`encryptedCachePath` = ?,`storagePath` = ?,`encryptedSecret` = ?,`ciphertextSha256` = ?,`outgoing` = ?,`status` = ?,`progress` = ?,`createdAt` = ?,`safeErrorCode` = ?,`viewOnce` = ?,`consumedAt` = ? WHERE `id` = ?"

      // Binds positions 1 to 18 exactly as the insert half does, so both halves store a given
      // entity identically.
      protected override fun bind(statement: SQLiteStatement, entity: MessageAttachmentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.messageId)
        statement.bindText(3, entity.channelId)
        statement.bindText(4, entity.displayName)
        statement.bindText(5, entity.mimeType)
        statement.bindLong(6, entity.sizeBytes)
        val _tmpLocalUri: String? = entity.localUri
        if (_tmpLocalUri == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLocalUri)
        }
        val _tmpEncryptedCachePath: String? = entity.encryptedCachePath
        if (_tmpEncryptedCachePath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpEncryptedCachePath)
        }
        val _tmpStoragePath: String? = entity.storagePath
        if (_tmpStoragePath == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpStoragePath)
        }
        val _tmpEncryptedSecret: ByteArray? = entity.encryptedSecret
        if (_tmpEncryptedSecret == null) {
          statement.bindNull(10)
        } else {
          statement.bindBlob(10, _tmpEncryptedSecret)
        }
        val _tmpCiphertextSha256: String? = entity.ciphertextSha256
        if (_tmpCiphertextSha256 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpCiphertextSha256)
        }
        val _tmp: Long = if (entity.outgoing) 1L else 0L
        statement.bindLong(12, _tmp)
        statement.bindText(13, entity.status)
        statement.bindLong(14, entity.progress.toLong())
        statement.bindLong(15, entity.createdAt)
        val _tmpSafeErrorCode: String? = entity.safeErrorCode
        if (_tmpSafeErrorCode == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpSafeErrorCode)
        }
        val _tmp_1: Long = if (entity.viewOnce) 1L else 0L
        statement.bindLong(17, _tmp_1)
        val _tmpConsumedAt: Long? = entity.consumedAt
        if (_tmpConsumedAt == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpConsumedAt)
        }
        // Position 19 is the WHERE key. Binding the same id here and at position 1 keeps the row's
        // key unchanged while all other columns are replaced.
        statement.bindText(19, entity.id)
      }
    })
  }

  /**
   * Runs the delete adapter inside a writable transaction. The changed-row count from handle is
   * dropped, so deleting a row that is not there completes without error. Flows observing
   * message_attachments re-run once the write is committed.
   */
  public override suspend fun delete(item: MessageAttachmentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfMessageAttachmentEntity.handle(_connection, item)
  }

  /**
   * Writes the whole row: every column, nulls included, comes from item. A caller that builds item
   * with localUri = null therefore erases a stored localUri. updateProgress, markUploaded,
   * markFailed and markConsumed change only their own columns.
   */
  public override suspend fun upsert(item: MessageAttachmentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfMessageAttachmentEntity.upsert(_connection, item)
  }

  /**
   * Returns a cold Flow. On collection, and after each change to message_attachments, it re-runs
   * the query and emits the full list in ascending createdAt order. A messageId with no rows emits
   * an empty list, not null.
   */
  public override fun observeForMessage(messageId: String): Flow<List<MessageAttachmentEntity>> {
    // trimMargin removes the blank first and last lines and everything up to each '|' marker. The
    // spaces left after the marker are ignored by SQLite.
    val _sql: String = """
        |
        |        SELECT * FROM message_attachments
        |        WHERE messageId=?
        |        ORDER BY createdAt
        |    
        """.trimMargin()
    // false means the query runs without a wrapping transaction. The array names the table whose
    // invalidation triggers a new emission, so writes to other tables do not re-run this query.
    return createFlow(__db, false, arrayOf("message_attachments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The bind position is 1-based. This query has a single placeholder.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        // Positions are looked up by name on the prepared statement before any row is read. If a
        // named column does not exist in the result, getColumnIndexOrThrow throws here, and the
        // finally block still closes the statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
        val _columnIndexOfEncryptedCachePath: Int = getColumnIndexOrThrow(_stmt, "encryptedCachePath")
        val _columnIndexOfStoragePath: Int = getColumnIndexOrThrow(_stmt, "storagePath")
        val _columnIndexOfEncryptedSecret: Int = getColumnIndexOrThrow(_stmt, "encryptedSecret")
        val _columnIndexOfCiphertextSha256: Int = getColumnIndexOrThrow(_stmt, "ciphertextSha256")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfConsumedAt: Int = getColumnIndexOrThrow(_stmt, "consumedAt")
        // A new list is built on every run, so each emission is a separate list.
        val _result: MutableList<MessageAttachmentEntity> = mutableListOf<MessageAttachmentEntity>()
        // step() returns true while a row is available and false after the last one. With zero
        // matching rows the loop body never runs and the empty list is emitted.
        while (_stmt.step()) {
          val _item: MessageAttachmentEntity
          val _tmpId: String
          // The columns read with plain getText are the ones the entity declares as non-null
          // String, and the binds above always write them as text.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          // Each nullable column is tested with isNull before it is read, so SQL NULL becomes
          // Kotlin null rather than being read as text.
          val _tmpLocalUri: String?
          if (_stmt.isNull(_columnIndexOfLocalUri)) {
            _tmpLocalUri = null
          } else {
            _tmpLocalUri = _stmt.getText(_columnIndexOfLocalUri)
          }
          val _tmpEncryptedCachePath: String?
          if (_stmt.isNull(_columnIndexOfEncryptedCachePath)) {
            _tmpEncryptedCachePath = null
          } else {
            _tmpEncryptedCachePath = _stmt.getText(_columnIndexOfEncryptedCachePath)
          }
          val _tmpStoragePath: String?
          if (_stmt.isNull(_columnIndexOfStoragePath)) {
            _tmpStoragePath = null
          } else {
            _tmpStoragePath = _stmt.getText(_columnIndexOfStoragePath)
          }
          // The BLOB comes back through getBlob as a ByteArray, matching the bindBlob used when it
          // was written.
          val _tmpEncryptedSecret: ByteArray?
          if (_stmt.isNull(_columnIndexOfEncryptedSecret)) {
            _tmpEncryptedSecret = null
          } else {
            _tmpEncryptedSecret = _stmt.getBlob(_columnIndexOfEncryptedSecret)
          }
          val _tmpCiphertextSha256: String?
          if (_stmt.isNull(_columnIndexOfCiphertextSha256)) {
            _tmpCiphertextSha256 = null
          } else {
            _tmpCiphertextSha256 = _stmt.getText(_columnIndexOfCiphertextSha256)
          }
          val _tmpOutgoing: Boolean
          val _tmp: Int
          // The 1/0 flag is read as a Long, narrowed to Int and compared with 0. A stored 1 gives
          // true and a stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          // progress is narrowed back to Int. Values written through this class came from an Int,
          // so for example 100 reads back as 100.
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpCreatedAt: Long
          // createdAt is read as a Long, matching the bindLong on write.
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpViewOnce: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_1 != 0
          // A NULL consumedAt stays null, which is how markConsumed and consumedWithLocalCopies
          // tell an unopened view-once row from an opened one.
          val _tmpConsumedAt: Long?
          if (_stmt.isNull(_columnIndexOfConsumedAt)) {
            _tmpConsumedAt = null
          } else {
            _tmpConsumedAt = _stmt.getLong(_columnIndexOfConsumedAt)
          }
          // Every entity field is passed by name, so the argument order here does not depend on
          // column order.
          _item = MessageAttachmentEntity(
            id = _tmpId,
            messageId = _tmpMessageId,
            channelId = _tmpChannelId,
            displayName = _tmpDisplayName,
            mimeType = _tmpMimeType,
            sizeBytes = _tmpSizeBytes,
            localUri = _tmpLocalUri,
            encryptedCachePath = _tmpEncryptedCachePath,
            storagePath = _tmpStoragePath,
            encryptedSecret = _tmpEncryptedSecret,
            ciphertextSha256 = _tmpCiphertextSha256,
            outgoing = _tmpOutgoing,
            status = _tmpStatus,
            progress = _tmpProgress,
            createdAt = _tmpCreatedAt,
            safeErrorCode = _tmpSafeErrorCode,
            viewOnce = _tmpViewOnce,
            consumedAt = _tmpConsumedAt,
          )
          // Rows are appended in the order the cursor yields them, which is ascending createdAt
          // from the ORDER BY.
          _result.add(_item)
        }
        // The lambda's last value is the list the Flow emits for this run.
        _result
      } finally {
        // The statement is closed even when mapping throws partway through, so a failing run does
        // not hold a prepared statement open.
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping and ordering as observeForMessage, but filtered by channelId. One emission
   * covers the attachments of every message in the channel.
   */
  public override fun observeForChannel(channelId: String): Flow<List<MessageAttachmentEntity>> {
    // Identical to the message query apart from the filter column.
    val _sql: String = """
        |
        |        SELECT * FROM message_attachments
        |        WHERE channelId=?
        |        ORDER BY createdAt
        |    
        """.trimMargin()
    // This Flow is tied to the same table name, so any write to message_attachments re-runs the
    // query, including writes to rows of other channels.
    return createFlow(__db, false, arrayOf("message_attachments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only bind is the channel key at position 1. No row of another channel can match.
        _stmt.bindText(_argIndex, channelId)
        // Column positions are resolved per run, so the same names work no matter where the
        // columns sit in the table.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
        val _columnIndexOfEncryptedCachePath: Int = getColumnIndexOrThrow(_stmt, "encryptedCachePath")
        val _columnIndexOfStoragePath: Int = getColumnIndexOrThrow(_stmt, "storagePath")
        val _columnIndexOfEncryptedSecret: Int = getColumnIndexOrThrow(_stmt, "encryptedSecret")
        val _columnIndexOfCiphertextSha256: Int = getColumnIndexOrThrow(_stmt, "ciphertextSha256")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfConsumedAt: Int = getColumnIndexOrThrow(_stmt, "consumedAt")
        // A fresh list per emission, filled in cursor order.
        val _result: MutableList<MessageAttachmentEntity> = mutableListOf<MessageAttachmentEntity>()
        // Steps through every row of the channel. An unknown channelId gives an empty list.
        while (_stmt.step()) {
          val _item: MessageAttachmentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpLocalUri: String?
          if (_stmt.isNull(_columnIndexOfLocalUri)) {
            _tmpLocalUri = null
          } else {
            _tmpLocalUri = _stmt.getText(_columnIndexOfLocalUri)
          }
          val _tmpEncryptedCachePath: String?
          if (_stmt.isNull(_columnIndexOfEncryptedCachePath)) {
            _tmpEncryptedCachePath = null
          } else {
            _tmpEncryptedCachePath = _stmt.getText(_columnIndexOfEncryptedCachePath)
          }
          val _tmpStoragePath: String?
          if (_stmt.isNull(_columnIndexOfStoragePath)) {
            _tmpStoragePath = null
          } else {
            _tmpStoragePath = _stmt.getText(_columnIndexOfStoragePath)
          }
          val _tmpEncryptedSecret: ByteArray?
          if (_stmt.isNull(_columnIndexOfEncryptedSecret)) {
            _tmpEncryptedSecret = null
          } else {
            _tmpEncryptedSecret = _stmt.getBlob(_columnIndexOfEncryptedSecret)
          }
          val _tmpCiphertextSha256: String?
          if (_stmt.isNull(_columnIndexOfCiphertextSha256)) {
            _tmpCiphertextSha256 = null
          } else {
            _tmpCiphertextSha256 = _stmt.getText(_columnIndexOfCiphertextSha256)
          }
          // outgoing is derived from its stored flag by the same non-zero test used for viewOnce.
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          // Narrowing to Int mirrors the widening done in the binds.
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpViewOnce: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_1 != 0
          val _tmpConsumedAt: Long?
          if (_stmt.isNull(_columnIndexOfConsumedAt)) {
            _tmpConsumedAt = null
          } else {
            _tmpConsumedAt = _stmt.getLong(_columnIndexOfConsumedAt)
          }
          // Builds one entity per row from the values read above.
          _item = MessageAttachmentEntity(
            id = _tmpId,
            messageId = _tmpMessageId,
            channelId = _tmpChannelId,
            displayName = _tmpDisplayName,
            mimeType = _tmpMimeType,
            sizeBytes = _tmpSizeBytes,
            localUri = _tmpLocalUri,
            encryptedCachePath = _tmpEncryptedCachePath,
            storagePath = _tmpStoragePath,
            encryptedSecret = _tmpEncryptedSecret,
            ciphertextSha256 = _tmpCiphertextSha256,
            outgoing = _tmpOutgoing,
            status = _tmpStatus,
            progress = _tmpProgress,
            createdAt = _tmpCreatedAt,
            safeErrorCode = _tmpSafeErrorCode,
            viewOnce = _tmpViewOnce,
            consumedAt = _tmpConsumedAt,
          )
          _result.add(_item)
        }
        // The completed list becomes this run's emission.
        _result
      } finally {
        // The statement is released before the next invalidation triggers another run.
        _stmt.close()
      }
    }
  }

  /**
   * Point lookup by primary key. LIMIT 1 stops after the first match, and the result is null when
   * no row has that id.
   */
  public override suspend fun get(id: String): MessageAttachmentEntity? {
    // The text is trimmed at runtime before it is prepared on each call.
    val _sql: String = """
        |
        |        SELECT * FROM message_attachments
        |        WHERE id=?
        |        LIMIT 1
        |    
        """.trimMargin()
    // isReadOnly is true and inTransaction is false. A single SELECT needs no transaction, and the
    // read may use a read-only connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the id to the only placeholder.
        _stmt.bindText(_argIndex, id)
        // Column names are resolved even when no row matches, so a missing column throws here
        // whether or not the id exists.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
        val _columnIndexOfEncryptedCachePath: Int = getColumnIndexOrThrow(_stmt, "encryptedCachePath")
        val _columnIndexOfStoragePath: Int = getColumnIndexOrThrow(_stmt, "storagePath")
        val _columnIndexOfEncryptedSecret: Int = getColumnIndexOrThrow(_stmt, "encryptedSecret")
        val _columnIndexOfCiphertextSha256: Int = getColumnIndexOrThrow(_stmt, "ciphertextSha256")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfConsumedAt: Int = getColumnIndexOrThrow(_stmt, "consumedAt")
        // Stepping once is enough because of LIMIT 1. true means a row exists and is mapped into
        // _result; false means no such id.
        val _result: MessageAttachmentEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpLocalUri: String?
          if (_stmt.isNull(_columnIndexOfLocalUri)) {
            _tmpLocalUri = null
          } else {
            _tmpLocalUri = _stmt.getText(_columnIndexOfLocalUri)
          }
          val _tmpEncryptedCachePath: String?
          if (_stmt.isNull(_columnIndexOfEncryptedCachePath)) {
            _tmpEncryptedCachePath = null
          } else {
            _tmpEncryptedCachePath = _stmt.getText(_columnIndexOfEncryptedCachePath)
          }
          val _tmpStoragePath: String?
          if (_stmt.isNull(_columnIndexOfStoragePath)) {
            _tmpStoragePath = null
          } else {
            _tmpStoragePath = _stmt.getText(_columnIndexOfStoragePath)
          }
          val _tmpEncryptedSecret: ByteArray?
          if (_stmt.isNull(_columnIndexOfEncryptedSecret)) {
            _tmpEncryptedSecret = null
          } else {
            _tmpEncryptedSecret = _stmt.getBlob(_columnIndexOfEncryptedSecret)
          }
          val _tmpCiphertextSha256: String?
          if (_stmt.isNull(_columnIndexOfCiphertextSha256)) {
            _tmpCiphertextSha256 = null
          } else {
            _tmpCiphertextSha256 = _stmt.getText(_columnIndexOfCiphertextSha256)
          }
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpViewOnce: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_1 != 0
          val _tmpConsumedAt: Long?
          if (_stmt.isNull(_columnIndexOfConsumedAt)) {
            _tmpConsumedAt = null
          } else {
            _tmpConsumedAt = _stmt.getLong(_columnIndexOfConsumedAt)
          }
          _result = MessageAttachmentEntity(
            id = _tmpId,
            messageId = _tmpMessageId,
            channelId = _tmpChannelId,
            displayName = _tmpDisplayName,
            mimeType = _tmpMimeType,
            sizeBytes = _tmpSizeBytes,
            localUri = _tmpLocalUri,
            encryptedCachePath = _tmpEncryptedCachePath,
            storagePath = _tmpStoragePath,
            encryptedSecret = _tmpEncryptedSecret,
            ciphertextSha256 = _tmpCiphertextSha256,
            outgoing = _tmpOutgoing,
            status = _tmpStatus,
            progress = _tmpProgress,
            createdAt = _tmpCreatedAt,
            safeErrorCode = _tmpSafeErrorCode,
            viewOnce = _tmpViewOnce,
            consumedAt = _tmpConsumedAt,
          )
        } else {
          // No row matched, so the method returns null rather than throwing.
          _result = null
        }
        // Holds either the mapped entity or null; the value becomes the suspend function's return.
        _result
      } finally {
        // Closes the statement in both the found and the not-found case.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a single attachment of a message. With LIMIT 1 and no ORDER BY, when several rows
   * share the messageId, the row returned is whichever SQLite reads first. observeForMessage
   * returns all of them.
   */
  public override suspend fun getForMessage(messageId: String): MessageAttachmentEntity? {
    // Unlike the observe query, this text has no ordering clause, so the choice among rows of one
    // message is not fixed.
    val _sql: String = """
        |
        |        SELECT * FROM message_attachments
        |        WHERE messageId=?
        |        LIMIT 1
        |    
        """.trimMargin()
    // Read-only and outside a transaction, like get.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The message key is the only bound value.
        _stmt.bindText(_argIndex, messageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
        val _columnIndexOfEncryptedCachePath: Int = getColumnIndexOrThrow(_stmt, "encryptedCachePath")
        val _columnIndexOfStoragePath: Int = getColumnIndexOrThrow(_stmt, "storagePath")
        val _columnIndexOfEncryptedSecret: Int = getColumnIndexOrThrow(_stmt, "encryptedSecret")
        val _columnIndexOfCiphertextSha256: Int = getColumnIndexOrThrow(_stmt, "ciphertextSha256")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfConsumedAt: Int = getColumnIndexOrThrow(_stmt, "consumedAt")
        // At most one step is taken. If there is no row, the result is null.
        val _result: MessageAttachmentEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpLocalUri: String?
          if (_stmt.isNull(_columnIndexOfLocalUri)) {
            _tmpLocalUri = null
          } else {
            _tmpLocalUri = _stmt.getText(_columnIndexOfLocalUri)
          }
          val _tmpEncryptedCachePath: String?
          if (_stmt.isNull(_columnIndexOfEncryptedCachePath)) {
            _tmpEncryptedCachePath = null
          } else {
            _tmpEncryptedCachePath = _stmt.getText(_columnIndexOfEncryptedCachePath)
          }
          val _tmpStoragePath: String?
          if (_stmt.isNull(_columnIndexOfStoragePath)) {
            _tmpStoragePath = null
          } else {
            _tmpStoragePath = _stmt.getText(_columnIndexOfStoragePath)
          }
          val _tmpEncryptedSecret: ByteArray?
          if (_stmt.isNull(_columnIndexOfEncryptedSecret)) {
            _tmpEncryptedSecret = null
          } else {
            _tmpEncryptedSecret = _stmt.getBlob(_columnIndexOfEncryptedSecret)
          }
          val _tmpCiphertextSha256: String?
          if (_stmt.isNull(_columnIndexOfCiphertextSha256)) {
            _tmpCiphertextSha256 = null
          } else {
            _tmpCiphertextSha256 = _stmt.getText(_columnIndexOfCiphertextSha256)
          }
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpViewOnce: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_1 != 0
          val _tmpConsumedAt: Long?
          if (_stmt.isNull(_columnIndexOfConsumedAt)) {
            _tmpConsumedAt = null
          } else {
            _tmpConsumedAt = _stmt.getLong(_columnIndexOfConsumedAt)
          }
          _result = MessageAttachmentEntity(
            id = _tmpId,
            messageId = _tmpMessageId,
            channelId = _tmpChannelId,
            displayName = _tmpDisplayName,
            mimeType = _tmpMimeType,
            sizeBytes = _tmpSizeBytes,
            localUri = _tmpLocalUri,
            encryptedCachePath = _tmpEncryptedCachePath,
            storagePath = _tmpStoragePath,
            encryptedSecret = _tmpEncryptedSecret,
            ciphertextSha256 = _tmpCiphertextSha256,
            outgoing = _tmpOutgoing,
            status = _tmpStatus,
            progress = _tmpProgress,
            createdAt = _tmpCreatedAt,
            safeErrorCode = _tmpSafeErrorCode,
            viewOnce = _tmpViewOnce,
            consumedAt = _tmpConsumedAt,
          )
        } else {
          // A message with no attachment rows yields null.
          _result = null
        }
        // The value of the block is passed straight through as the return value.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every attachment whose status is one of the five listed strings, oldest createdAt
   * first. 'Failed' is in the list, so a failed row keeps coming back until a write moves it to
   * another status. For example, rows Queued at 5, Uploaded at 3 and Failed at 1 give [Failed at
   * 1, Queued at 5].
   */
  public override suspend fun pending(): List<MessageAttachmentEntity> {
    // The status values are literal strings compared with SQLite's default case-sensitive
    // collation, so a row stored as 'queued' is not matched. 'Uploaded' and 'Opened', written by
    // markUploaded and markConsumed, are outside the list.
    val _sql: String = """
        |
        |        SELECT * FROM message_attachments
        |        WHERE status IN ('Selected','Encrypting','Queued','Uploading','Failed')
        |        ORDER BY createdAt
        |    
        """.trimMargin()
    // A one-shot read on a read-only connection without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // No bind step here because the query has no placeholders; column lookup starts at once.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
        val _columnIndexOfEncryptedCachePath: Int = getColumnIndexOrThrow(_stmt, "encryptedCachePath")
        val _columnIndexOfStoragePath: Int = getColumnIndexOrThrow(_stmt, "storagePath")
        val _columnIndexOfEncryptedSecret: Int = getColumnIndexOrThrow(_stmt, "encryptedSecret")
        val _columnIndexOfCiphertextSha256: Int = getColumnIndexOrThrow(_stmt, "ciphertextSha256")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfConsumedAt: Int = getColumnIndexOrThrow(_stmt, "consumedAt")
        // Collects every matching row, across all messages and channels.
        val _result: MutableList<MessageAttachmentEntity> = mutableListOf<MessageAttachmentEntity>()
        // No matching rows means an empty list.
        while (_stmt.step()) {
          val _item: MessageAttachmentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpLocalUri: String?
          if (_stmt.isNull(_columnIndexOfLocalUri)) {
            _tmpLocalUri = null
          } else {
            _tmpLocalUri = _stmt.getText(_columnIndexOfLocalUri)
          }
          val _tmpEncryptedCachePath: String?
          if (_stmt.isNull(_columnIndexOfEncryptedCachePath)) {
            _tmpEncryptedCachePath = null
          } else {
            _tmpEncryptedCachePath = _stmt.getText(_columnIndexOfEncryptedCachePath)
          }
          val _tmpStoragePath: String?
          if (_stmt.isNull(_columnIndexOfStoragePath)) {
            _tmpStoragePath = null
          } else {
            _tmpStoragePath = _stmt.getText(_columnIndexOfStoragePath)
          }
          val _tmpEncryptedSecret: ByteArray?
          if (_stmt.isNull(_columnIndexOfEncryptedSecret)) {
            _tmpEncryptedSecret = null
          } else {
            _tmpEncryptedSecret = _stmt.getBlob(_columnIndexOfEncryptedSecret)
          }
          val _tmpCiphertextSha256: String?
          if (_stmt.isNull(_columnIndexOfCiphertextSha256)) {
            _tmpCiphertextSha256 = null
          } else {
            _tmpCiphertextSha256 = _stmt.getText(_columnIndexOfCiphertextSha256)
          }
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          // status is returned as the raw stored string, the same value the IN list matched.
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpViewOnce: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_1 != 0
          val _tmpConsumedAt: Long?
          if (_stmt.isNull(_columnIndexOfConsumedAt)) {
            _tmpConsumedAt = null
          } else {
            _tmpConsumedAt = _stmt.getLong(_columnIndexOfConsumedAt)
          }
          _item = MessageAttachmentEntity(
            id = _tmpId,
            messageId = _tmpMessageId,
            channelId = _tmpChannelId,
            displayName = _tmpDisplayName,
            mimeType = _tmpMimeType,
            sizeBytes = _tmpSizeBytes,
            localUri = _tmpLocalUri,
            encryptedCachePath = _tmpEncryptedCachePath,
            storagePath = _tmpStoragePath,
            encryptedSecret = _tmpEncryptedSecret,
            ciphertextSha256 = _tmpCiphertextSha256,
            outgoing = _tmpOutgoing,
            status = _tmpStatus,
            progress = _tmpProgress,
            createdAt = _tmpCreatedAt,
            safeErrorCode = _tmpSafeErrorCode,
            viewOnce = _tmpViewOnce,
            consumedAt = _tmpConsumedAt,
          )
          // Appended in ascending createdAt order.
          _result.add(_item)
        }
        // The whole list is built before the statement is closed, so callers get a complete
        // snapshot.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds view-once rows already marked consumed that still hold at least one of localUri,
   * encryptedCachePath or encryptedSecret. storagePath is not part of the test. A consumed row
   * with only storagePath set is not returned, while one with just encryptedSecret set is.
   */
  public override suspend fun consumedWithLocalCopies(): List<MessageAttachmentEntity> {
    // The three nullable checks are OR-ed inside parentheses so that they bind together before the
    // AND conditions apply. With no ORDER BY, the row order is unspecified.
    val _sql: String = """
        |
        |        SELECT * FROM message_attachments
        |        WHERE viewOnce=1
        |          AND consumedAt IS NOT NULL
        |          AND (localUri IS NOT NULL OR encryptedCachePath IS NOT NULL OR encryptedSecret IS NOT NULL)
        |    
        """.trimMargin()
    // Read-only, without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // No placeholders, so column lookup comes straight after prepare.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
        val _columnIndexOfEncryptedCachePath: Int = getColumnIndexOrThrow(_stmt, "encryptedCachePath")
        val _columnIndexOfStoragePath: Int = getColumnIndexOrThrow(_stmt, "storagePath")
        val _columnIndexOfEncryptedSecret: Int = getColumnIndexOrThrow(_stmt, "encryptedSecret")
        val _columnIndexOfCiphertextSha256: Int = getColumnIndexOrThrow(_stmt, "ciphertextSha256")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfConsumedAt: Int = getColumnIndexOrThrow(_stmt, "consumedAt")
        val _result: MutableList<MessageAttachmentEntity> = mutableListOf<MessageAttachmentEntity>()
        // Every row here has viewOnce read as true and a non-null consumedAt, because the WHERE
        // clause requires both.
        while (_stmt.step()) {
          val _item: MessageAttachmentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpLocalUri: String?
          if (_stmt.isNull(_columnIndexOfLocalUri)) {
            _tmpLocalUri = null
          } else {
            _tmpLocalUri = _stmt.getText(_columnIndexOfLocalUri)
          }
          val _tmpEncryptedCachePath: String?
          if (_stmt.isNull(_columnIndexOfEncryptedCachePath)) {
            _tmpEncryptedCachePath = null
          } else {
            _tmpEncryptedCachePath = _stmt.getText(_columnIndexOfEncryptedCachePath)
          }
          val _tmpStoragePath: String?
          if (_stmt.isNull(_columnIndexOfStoragePath)) {
            _tmpStoragePath = null
          } else {
            _tmpStoragePath = _stmt.getText(_columnIndexOfStoragePath)
          }
          val _tmpEncryptedSecret: ByteArray?
          if (_stmt.isNull(_columnIndexOfEncryptedSecret)) {
            _tmpEncryptedSecret = null
          } else {
            // At least one of the three local-copy fields is non-null in each returned row, though
            // any single one may be null.
            _tmpEncryptedSecret = _stmt.getBlob(_columnIndexOfEncryptedSecret)
          }
          val _tmpCiphertextSha256: String?
          if (_stmt.isNull(_columnIndexOfCiphertextSha256)) {
            _tmpCiphertextSha256 = null
          } else {
            _tmpCiphertextSha256 = _stmt.getText(_columnIndexOfCiphertextSha256)
          }
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpViewOnce: Boolean
          val _tmp_1: Int
          // Always reads as true for rows of this query because of the viewOnce=1 filter.
          _tmp_1 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_1 != 0
          val _tmpConsumedAt: Long?
          if (_stmt.isNull(_columnIndexOfConsumedAt)) {
            _tmpConsumedAt = null
          } else {
            _tmpConsumedAt = _stmt.getLong(_columnIndexOfConsumedAt)
          }
          _item = MessageAttachmentEntity(
            id = _tmpId,
            messageId = _tmpMessageId,
            channelId = _tmpChannelId,
            displayName = _tmpDisplayName,
            mimeType = _tmpMimeType,
            sizeBytes = _tmpSizeBytes,
            localUri = _tmpLocalUri,
            encryptedCachePath = _tmpEncryptedCachePath,
            storagePath = _tmpStoragePath,
            encryptedSecret = _tmpEncryptedSecret,
            ciphertextSha256 = _tmpCiphertextSha256,
            outgoing = _tmpOutgoing,
            status = _tmpStatus,
            progress = _tmpProgress,
            createdAt = _tmpCreatedAt,
            safeErrorCode = _tmpSafeErrorCode,
            viewOnce = _tmpViewOnce,
            consumedAt = _tmpConsumedAt,
          )
          _result.add(_item)
        }
        // An empty list means no consumed view-once row still references a local copy.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of observeForChannel with the same filter and ordering. It returns a
   * single snapshot list instead of a Flow.
   */
  public override suspend fun rowsForChannel(channelId: String): List<MessageAttachmentEntity> {
    // Written as a single-line string, so no trimMargin step is needed; the SQL matches the
    // observe variant.
    val _sql: String = "SELECT * FROM message_attachments WHERE channelId=? ORDER BY createdAt"
    // Runs once per call and is not tied to table invalidation.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the channel key at position 1.
        _stmt.bindText(_argIndex, channelId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfLocalUri: Int = getColumnIndexOrThrow(_stmt, "localUri")
        val _columnIndexOfEncryptedCachePath: Int = getColumnIndexOrThrow(_stmt, "encryptedCachePath")
        val _columnIndexOfStoragePath: Int = getColumnIndexOrThrow(_stmt, "storagePath")
        val _columnIndexOfEncryptedSecret: Int = getColumnIndexOrThrow(_stmt, "encryptedSecret")
        val _columnIndexOfCiphertextSha256: Int = getColumnIndexOrThrow(_stmt, "ciphertextSha256")
        val _columnIndexOfOutgoing: Int = getColumnIndexOrThrow(_stmt, "outgoing")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProgress: Int = getColumnIndexOrThrow(_stmt, "progress")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfConsumedAt: Int = getColumnIndexOrThrow(_stmt, "consumedAt")
        val _result: MutableList<MessageAttachmentEntity> = mutableListOf<MessageAttachmentEntity>()
        // Reads every row of the channel in createdAt order.
        while (_stmt.step()) {
          val _item: MessageAttachmentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpLocalUri: String?
          if (_stmt.isNull(_columnIndexOfLocalUri)) {
            _tmpLocalUri = null
          } else {
            _tmpLocalUri = _stmt.getText(_columnIndexOfLocalUri)
          }
          val _tmpEncryptedCachePath: String?
          if (_stmt.isNull(_columnIndexOfEncryptedCachePath)) {
            _tmpEncryptedCachePath = null
          } else {
            _tmpEncryptedCachePath = _stmt.getText(_columnIndexOfEncryptedCachePath)
          }
          val _tmpStoragePath: String?
          if (_stmt.isNull(_columnIndexOfStoragePath)) {
            _tmpStoragePath = null
          } else {
            _tmpStoragePath = _stmt.getText(_columnIndexOfStoragePath)
          }
          val _tmpEncryptedSecret: ByteArray?
          if (_stmt.isNull(_columnIndexOfEncryptedSecret)) {
            _tmpEncryptedSecret = null
          } else {
            _tmpEncryptedSecret = _stmt.getBlob(_columnIndexOfEncryptedSecret)
          }
          val _tmpCiphertextSha256: String?
          if (_stmt.isNull(_columnIndexOfCiphertextSha256)) {
            _tmpCiphertextSha256 = null
          } else {
            _tmpCiphertextSha256 = _stmt.getText(_columnIndexOfCiphertextSha256)
          }
          val _tmpOutgoing: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOutgoing).toInt()
          _tmpOutgoing = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProgress: Int
          _tmpProgress = _stmt.getLong(_columnIndexOfProgress).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpViewOnce: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp_1 != 0
          val _tmpConsumedAt: Long?
          if (_stmt.isNull(_columnIndexOfConsumedAt)) {
            _tmpConsumedAt = null
          } else {
            _tmpConsumedAt = _stmt.getLong(_columnIndexOfConsumedAt)
          }
          _item = MessageAttachmentEntity(
            id = _tmpId,
            messageId = _tmpMessageId,
            channelId = _tmpChannelId,
            displayName = _tmpDisplayName,
            mimeType = _tmpMimeType,
            sizeBytes = _tmpSizeBytes,
            localUri = _tmpLocalUri,
            encryptedCachePath = _tmpEncryptedCachePath,
            storagePath = _tmpStoragePath,
            encryptedSecret = _tmpEncryptedSecret,
            ciphertextSha256 = _tmpCiphertextSha256,
            outgoing = _tmpOutgoing,
            status = _tmpStatus,
            progress = _tmpProgress,
            createdAt = _tmpCreatedAt,
            safeErrorCode = _tmpSafeErrorCode,
            viewOnce = _tmpViewOnce,
            consumedAt = _tmpConsumedAt,
          )
          _result.add(_item)
        }
        // The list returned to the caller; it is not updated by later writes.
        _result
      } finally {
        // Closed after the list is fully built.
        _stmt.close()
      }
    }
  }

  /**
   * Sets status and progress of one row and clears safeErrorCode in the same statement, leaving
   * every other column as it was. Moving a failed row back to ('Queued', 0) therefore also drops
   * its error code. An unknown id changes nothing and raises no error.
   */
  public override suspend fun updateProgress(
    id: String,
    status: String,
    progress: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE message_attachments
        |        SET status=?,
        |            progress=?,
        |            safeErrorCode=NULL
        |        WHERE id=?
        |    
        """.trimMargin()
    // Prepared on the transaction's connection, so the update commits with the transaction that
    // performSuspending opens.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The bind order matches the placeholder order in the SQL: status is 1, progress is 2, id is
      // 3.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      // progress is widened to Long, as in the entity binds.
      _stmt.bindLong(_argIndex, progress.toLong())
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      // An UPDATE returns no rows, so a single step executes it completely.
      _stmt.step()
    } finally {
      // Closes the statement whether or not the step threw.
      _stmt.close()
    }
  }

  /**
   * In one statement, sets status 'Uploaded' and progress 100, records storagePath and
   * ciphertextSha256, and clears safeErrorCode. Because it is a single UPDATE, no reader sees
   * 'Uploaded' on the row without both values. 'Uploaded' is not in pending()'s list, so the row
   * drops out of that result.
   */
  public override suspend fun markUploaded(
    id: String,
    storagePath: String,
    ciphertextSha256: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE message_attachments
        |        SET status='Uploaded',
        |            progress=100,
        |            storagePath=?,
        |            ciphertextSha256=?,
        |            safeErrorCode=NULL
        |        WHERE id=?
        |    
        """.trimMargin()
    // Runs inside the writable transaction opened by performSuspending.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // storagePath is bound to position 1 and ciphertextSha256 to position 2, following the order
      // of the SET clause; id takes position 3 for the WHERE.
      _stmt.bindText(_argIndex, storagePath)
      _argIndex = 2
      _stmt.bindText(_argIndex, ciphertextSha256)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      // Executes the update. If no row has this id, nothing changes and nothing is reported.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets status 'Failed', resets progress to 0 and stores the given code. For example, a row at
   * 'Uploading' with progress 40 becomes 'Failed' with progress 0, and from then on pending()
   * returns it.
   */
  public override suspend fun markFailed(id: String, safeErrorCode: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE message_attachments
        |        SET status='Failed',
        |            progress=0,
        |            safeErrorCode=?
        |        WHERE id=?
        |    
        """.trimMargin()
    // Prepared on the connection that performSuspending supplies for this transaction.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The code is bound to position 1 and the id to position 2, in the order the placeholders
      // appear.
      _stmt.bindText(_argIndex, safeErrorCode)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // Executes the single UPDATE; the number of changed rows is not returned.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * A one-time transition for view-once rows. The WHERE clause requires viewOnce=1 and consumedAt
   * IS NULL, so the update can succeed only once per row. It also sets status 'Opened', which is
   * outside pending()'s list, and clears safeErrorCode. The returned count is 1 on the first call,
   * and 0 on a repeat, for a row that is not view-once, or for an unknown id.
   */
  public override suspend fun markConsumed(id: String, consumedAt: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE message_attachments
        |        SET consumedAt=?,
        |            status='Opened',
        |            safeErrorCode=NULL
        |        WHERE id=?
        |          AND viewOnce=1
        |          AND consumedAt IS NULL
        |    
        """.trimMargin()
    // Prepared inside the same transaction that will read the change count below.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // consumedAt is the first placeholder and id the second.
      _stmt.bindLong(_argIndex, consumedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // Runs the conditional update. When the WHERE clause filters the row out, the step still
      // completes normally.
      _stmt.step()
      // getTotalChangedRows reports the change count of the last statement on this connection. It
      // runs right after step, inside the same block, so it counts this UPDATE, and its value
      // becomes the method's return. For example, two calls for id A return 1 and then 0, because
      // consumedAt is no longer NULL the second time.
      getTotalChangedRows(_connection)
    } finally {
      // Closed after the count has been read, so the count still refers to this statement.
      _stmt.close()
    }
  }

  /**
   * Deletes every attachment row of one message in a single statement. Zero matches is not an
   * error. Unlike delete(), the rows are chosen by messageId rather than by primary key.
   */
  public override suspend fun deleteForMessage(messageId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM message_attachments WHERE messageId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The message key is bound to the single placeholder.
      _stmt.bindText(_argIndex, messageId)
      // One step executes the DELETE. The number of removed rows is not reported to the caller.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every attachment row of a channel, across all its messages, in one statement inside a
   * writable transaction. Observing Flows re-run after the commit and emit the reduced lists.
   */
  public override suspend fun deleteForChannel(channelId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM message_attachments WHERE channelId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Binds the channel key. Rows of other channels do not match and are kept.
      _stmt.bindText(_argIndex, channelId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports that no type converters are needed. Every entity field maps directly to text, integer
   * or blob, as the binds above show.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
