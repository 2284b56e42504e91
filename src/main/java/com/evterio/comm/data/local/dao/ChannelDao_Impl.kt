/*
 * Stores and reads channel rows in the SQLite `channels` table for ChannelDao, mapping each row to
 * a ChannelEntity and back. Writes of whole entities go through three adapters built once in init:
 * a delete keyed on id, and an upsert that pairs an INSERT with a full-row UPDATE. Every other
 * method prepares its own SQL statement, binds arguments by 1-based position, steps it and closes
 * it in a finally block. Suspending methods run through performSuspending, with reads on a
 * read-only connection outside a transaction and writes inside one. The observe methods return
 * flows from createFlow that re-run their query whenever the channels table changes.
 */
package com.evterio.comm.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.evterio.comm.data.local.entity.ChannelEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * DAO for the channels table. The interface's unreadCount, remoteId, relaySyncedAt and
 * directContactId are the unread, remoteConversationId, lastRemoteSyncAt and remoteContactId
 * columns here, and isDirect = 1 is type = 'Direct'.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ChannelDao_Impl(
  __db: RoomDatabase,
) : ChannelDao {
  /**
   * The database that every adapter call, query and flow below opens its connection from; it is
   * assigned once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Reused by every delete call, so the DELETE text is fixed for the DAO's life and only the bound
   * id changes from call to call.
   */
  private val __deleteAdapterOfChannelEntity: EntityDeleteOrUpdateAdapter<ChannelEntity>

  /**
   * Built from an insert adapter and an update adapter that both bind the same twelve columns in
   * the same order, so a row ends up the same whether it was new or already present.
   */
  private val __upsertAdapterOfChannelEntity: EntityUpsertAdapter<ChannelEntity>
  /**
   * Both adapters are built once per DAO instance, before any method can run, and are then shared
   * by every call.
   */
  init {
    this.__db = __db
    this.__deleteAdapterOfChannelEntity = object : EntityDeleteOrUpdateAdapter<ChannelEntity>() {
      // Matches on the primary key alone, bound from entity.id.
      protected override fun createQuery(): String = "DELETE FROM `channels` WHERE `id` = ?"

      // An entity whose other fields are out of date still deletes the stored row, as long as its
      // id matches.
      protected override fun bind(statement: SQLiteStatement, entity: ChannelEntity) {
        statement.bindText(1, entity.id)
      }
    }
    // Upsert tries the INSERT first and falls back to the UPDATE below when the id already exists.
    this.__upsertAdapterOfChannelEntity = EntityUpsertAdapter<ChannelEntity>(object : EntityInsertAdapter<ChannelEntity>() {
      // The column list fixes the bind positions 1 to 12 used by both bind methods and matches the
      // names each reader looks up, so a new column has to be added to this query, the UPDATE,
      // both bind methods and every reader together. With no conflict clause, an insert that
      // breaks a uniqueness constraint fails with a constraint error rather than replacing the
      // stored row.
      protected override fun createQuery(): String = "INSERT INTO `channels` (`id`,`name`,`secret`,`unread`,`type`,`description`,`ownerId`,`createdAt`,`pendingSync`,`remoteConversationId`,`remoteContactId`,`lastRemoteSyncAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChannelEntity) {
        // Positions follow the column list: id 1, name 2, secret 3, unread 4, and so on up to
        // lastRemoteSyncAt at 12.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // Booleans are stored as 1 or 0.
        val _tmp: Int = if (entity.secret) 1 else 0
        // Every reader below turns any nonzero value in this column back into true, so only 0
        // means not secret.
        statement.bindLong(3, _tmp.toLong())
        // unread is widened from Int to the 64-bit integer SQLite binds; readers narrow it back
        // with toInt().
        statement.bindLong(4, entity.unread.toLong())
        // type, description and ownerId are bound with bindText and no null branch, matching the
        // non-null getText reads in every query, while the last three columns take the nullable
        // path below.
        statement.bindText(5, entity.type)
        statement.bindText(6, entity.description)
        statement.bindText(7, entity.ownerId)
        // createdAt is a Long and is bound as it is, with no conversion.
        statement.bindLong(8, entity.createdAt)
        val _tmp_1: Int = if (entity.pendingSync) 1 else 0
        // pendingSync goes through the same 1 or 0 mapping as secret.
        statement.bindLong(9, _tmp_1.toLong())
        // A null remote id is stored as SQL NULL, which pendingGroups tests for.
        val _tmpRemoteConversationId: String? = entity.remoteConversationId
        // A null here becomes SQL NULL rather than an empty string, so a row with no remote
        // conversation is told apart from one holding any text id.
        if (_tmpRemoteConversationId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpRemoteConversationId)
        }
        val _tmpRemoteContactId: String? = entity.remoteContactId
        // A NULL remoteContactId never equals a bound contact id, so such a row is never found by
        // getDirectForContact or renamed by renameDirectForContact.
        if (_tmpRemoteContactId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpRemoteContactId)
        }
        val _tmpLastRemoteSyncAt: Long? = entity.lastRemoteSyncAt
        // A missing sync time stays NULL and is read back as null, not as 0.
        if (_tmpLastRemoteSyncAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLastRemoteSyncAt)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<ChannelEntity>() {
      // Every column is rewritten from the entity, keyed by id. Position 13 repeats the id
      // for the WHERE clause.
      protected override fun createQuery(): String = "UPDATE `channels` SET `id` = ?,`name` = ?,`secret` = ?,`unread` = ?,`type` = ?,`description` = ?,`ownerId` = ?,`createdAt` = ?,`pendingSync` = ?,`remoteConversationId` = ?,`remoteContactId` = ?,`lastRemoteSyncAt` = ? WHERE `id` = ?"

      // Binds positions 1 to 12 exactly as the insert's bind does; keeping the two in step means
      // the fallback UPDATE writes the same values a fresh INSERT would have.
      protected override fun bind(statement: SQLiteStatement, entity: ChannelEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmp: Int = if (entity.secret) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        // unread is overwritten with the entity's value, so an upsert built from an older copy of
        // the entity replaces any count that incrementUnread has raised since.
        statement.bindLong(4, entity.unread.toLong())
        statement.bindText(5, entity.type)
        statement.bindText(6, entity.description)
        statement.bindText(7, entity.ownerId)
        statement.bindLong(8, entity.createdAt)
        val _tmp_1: Int = if (entity.pendingSync) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
        val _tmpRemoteConversationId: String? = entity.remoteConversationId
        if (_tmpRemoteConversationId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpRemoteConversationId)
        }
        val _tmpRemoteContactId: String? = entity.remoteContactId
        if (_tmpRemoteContactId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpRemoteContactId)
        }
        val _tmpLastRemoteSyncAt: Long? = entity.lastRemoteSyncAt
        if (_tmpLastRemoteSyncAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLastRemoteSyncAt)
        }
        // Because SET id receives this same value, the row's key is rewritten to itself and never
        // changes through an upsert.
        statement.bindText(13, entity.id)
      }
    })
  }

  /**
   * Matches on id only. An id with no row deletes nothing and raises no error.
   */
  public override suspend fun delete(item: ChannelEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfChannelEntity.handle(_connection, item)
  }

  /**
   * Runs in its own write transaction, so the insert attempt and any fallback update commit or
   * roll back together.
   */
  public override suspend fun upsert(item: ChannelEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfChannelEntity.upsert(_connection, item)
  }

  /**
   * The whole list runs in one transaction, so a failure rolls back every item.
   */
  public override suspend fun upsertAll(items: List<ChannelEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfChannelEntity.upsert(_connection, items)
  }

  /**
   * Overwrites the count with the value given, with no clamping, so the stored count is exactly
   * count; an id with no row updates nothing and raises no error.
   */
  public override suspend fun setUnread(id: String, count: Int) {
    val _sql: String = "UPDATE channels SET unread = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Argument positions follow the placeholders: count fills the SET at 1 and id the WHERE at
        // 2.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, count.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // For an UPDATE, step() yields no row, so its result is not read; the change itself is
        // made by this call.
        _stmt.step()
      } finally {
        // Closing in finally releases the prepared statement even when a bind or the step throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun incrementUnread(id: String) {
    // For example a stored unread of 4 becomes 5; an id with no row is left alone and nothing is
    // inserted.
    val _sql: String = "UPDATE channels SET unread = unread + 1 WHERE id = ?"
    // The increment happens inside SQLite, so concurrent calls each count.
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
   * Read through createFlow rather than performSuspending, so the query runs again on each
   * invalidation and the collector gets every new snapshot.
   */
  public override fun observeAll(): Flow<List<ChannelEntity>> {
    // No WHERE and no ORDER BY, so every row comes back in whatever order SQLite returns, and an
    // empty table emits an empty list.
    val _sql: String = "SELECT * FROM channels"
    // The query re-runs whenever the channels table is invalidated.
    return createFlow(__db, false, arrayOf("channels")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name before the first step, so the order of columns in
        // SELECT * does not matter; a column missing from the result throws instead of reading the
        // wrong value.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfRemoteConversationId: Int = getColumnIndexOrThrow(_stmt, "remoteConversationId")
        val _columnIndexOfRemoteContactId: Int = getColumnIndexOrThrow(_stmt, "remoteContactId")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        // A new list is built on every re-run of the query, so each emission is a complete
        // snapshot of the table.
        val _result: MutableList<ChannelEntity> = mutableListOf()
        // Each true from step() means another row; the loop ends when the rows run out.
        while (_stmt.step()) {
          val _item: ChannelEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSecret: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSecret).toInt()
          _tmpSecret = _tmp != 0
          val _tmpUnread: Int
          // unread was written from an Int, so narrowing it back with toInt() returns the same
          // number.
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpRemoteConversationId: String?
          if (_stmt.isNull(_columnIndexOfRemoteConversationId)) {
            // A NULL column becomes null rather than an empty string, the reverse of the write
            // path.
            _tmpRemoteConversationId = null
          } else {
            _tmpRemoteConversationId = _stmt.getText(_columnIndexOfRemoteConversationId)
          }
          val _tmpRemoteContactId: String?
          if (_stmt.isNull(_columnIndexOfRemoteContactId)) {
            _tmpRemoteContactId = null
          } else {
            _tmpRemoteContactId = _stmt.getText(_columnIndexOfRemoteContactId)
          }
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          // Arguments are passed by position in the table's column order, id first and
          // lastRemoteSyncAt last.
          _item = ChannelEntity(_tmpId,_tmpName,_tmpSecret,_tmpUnread,_tmpType,_tmpDescription,_tmpOwnerId,_tmpCreatedAt,_tmpPendingSync,_tmpRemoteConversationId,_tmpRemoteContactId,_tmpLastRemoteSyncAt)
          _result.add(_item)
        }
        // The lambda's last value is what createFlow emits for this run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no row has this id rather than throwing.
   */
  public override suspend fun `get`(id: String): ChannelEntity? {
    val _sql: String = "SELECT * FROM channels WHERE id = ?"
    // A single read on a read-only connection, with no transaction because nothing is written.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfRemoteConversationId: Int = getColumnIndexOrThrow(_stmt, "remoteConversationId")
        val _columnIndexOfRemoteContactId: Int = getColumnIndexOrThrow(_stmt, "remoteContactId")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _result: ChannelEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSecret: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSecret).toInt()
          _tmpSecret = _tmp != 0
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpRemoteConversationId: String?
          if (_stmt.isNull(_columnIndexOfRemoteConversationId)) {
            _tmpRemoteConversationId = null
          } else {
            _tmpRemoteConversationId = _stmt.getText(_columnIndexOfRemoteConversationId)
          }
          val _tmpRemoteContactId: String?
          if (_stmt.isNull(_columnIndexOfRemoteContactId)) {
            _tmpRemoteContactId = null
          } else {
            _tmpRemoteContactId = _stmt.getText(_columnIndexOfRemoteContactId)
          }
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          // Built only when step() finds a row; the mapping is the same as in observeAll.
          _result = ChannelEntity(_tmpId,_tmpName,_tmpSecret,_tmpUnread,_tmpType,_tmpDescription,_tmpOwnerId,_tmpCreatedAt,_tmpPendingSync,_tmpRemoteConversationId,_tmpRemoteContactId,_tmpLastRemoteSyncAt)
        } else {
          // No matching row leaves step() false and the result null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * If more than one row holds this remoteConversationId, LIMIT 1 with no ORDER BY returns one of
   * them, and which one is not fixed.
   */
  public override suspend fun getByRemoteId(remoteId: String): ChannelEntity? {
    // The remote id is stored in remoteConversationId.
    val _sql: String = "SELECT * FROM channels WHERE remoteConversationId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // remoteId fills the one placeholder; a row whose remoteConversationId is NULL never
        // matches.
        _stmt.bindText(_argIndex, remoteId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfRemoteConversationId: Int = getColumnIndexOrThrow(_stmt, "remoteConversationId")
        val _columnIndexOfRemoteContactId: Int = getColumnIndexOrThrow(_stmt, "remoteContactId")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _result: ChannelEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSecret: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSecret).toInt()
          _tmpSecret = _tmp != 0
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpRemoteConversationId: String?
          if (_stmt.isNull(_columnIndexOfRemoteConversationId)) {
            _tmpRemoteConversationId = null
          } else {
            _tmpRemoteConversationId = _stmt.getText(_columnIndexOfRemoteConversationId)
          }
          val _tmpRemoteContactId: String?
          if (_stmt.isNull(_columnIndexOfRemoteContactId)) {
            _tmpRemoteContactId = null
          } else {
            _tmpRemoteContactId = _stmt.getText(_columnIndexOfRemoteContactId)
          }
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          // remoteConversationId in the result equals remoteId, since the WHERE matched on it.
          _result = ChannelEntity(_tmpId,_tmpName,_tmpSecret,_tmpUnread,_tmpType,_tmpDescription,_tmpOwnerId,_tmpCreatedAt,_tmpPendingSync,_tmpRemoteConversationId,_tmpRemoteContactId,_tmpLastRemoteSyncAt)
        } else {
          // null when no channel carries this remote id yet, for example a group that
          // pendingGroups still lists.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The first emission is null when no row has this id yet, and a later insert of that id makes
   * the flow emit the row.
   */
  public override fun observe(id: String): Flow<ChannelEntity?> {
    val _sql: String = "SELECT * FROM channels WHERE id = ?"
    // Re-runs on every change to channels, not only to this id. After the row is deleted,
    // the flow emits null.
    return createFlow(__db, false, arrayOf("channels")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each re-run binds the same id captured when observe was called.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfRemoteConversationId: Int = getColumnIndexOrThrow(_stmt, "remoteConversationId")
        val _columnIndexOfRemoteContactId: Int = getColumnIndexOrThrow(_stmt, "remoteContactId")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _result: ChannelEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSecret: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSecret).toInt()
          _tmpSecret = _tmp != 0
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpRemoteConversationId: String?
          if (_stmt.isNull(_columnIndexOfRemoteConversationId)) {
            _tmpRemoteConversationId = null
          } else {
            _tmpRemoteConversationId = _stmt.getText(_columnIndexOfRemoteConversationId)
          }
          val _tmpRemoteContactId: String?
          if (_stmt.isNull(_columnIndexOfRemoteContactId)) {
            _tmpRemoteContactId = null
          } else {
            _tmpRemoteContactId = _stmt.getText(_columnIndexOfRemoteContactId)
          }
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          // The row is rebuilt on each re-run, so a changed unread count or name shows up in the
          // next emission.
          _result = ChannelEntity(_tmpId,_tmpName,_tmpSecret,_tmpUnread,_tmpType,_tmpDescription,_tmpOwnerId,_tmpCreatedAt,_tmpPendingSync,_tmpRemoteConversationId,_tmpRemoteContactId,_tmpLastRemoteSyncAt)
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
   * Only rows whose type equals 'Direct' are searched, so a group row that carries this
   * remoteContactId is skipped; with LIMIT 1 and no ORDER BY, one row is returned if several
   * match.
   */
  public override suspend fun getDirectForContact(contactId: String): ChannelEntity? {
    // A direct channel is a row with type 'Direct'. Its contact id is stored in remoteContactId.
    val _sql: String = "SELECT * FROM channels WHERE type = 'Direct' AND remoteContactId = ? LIMIT 1"
    // Read-only and outside a transaction, like get.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // contactId fills the one placeholder and is compared against remoteContactId.
        _stmt.bindText(_argIndex, contactId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfRemoteConversationId: Int = getColumnIndexOrThrow(_stmt, "remoteConversationId")
        val _columnIndexOfRemoteContactId: Int = getColumnIndexOrThrow(_stmt, "remoteContactId")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _result: ChannelEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSecret: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSecret).toInt()
          _tmpSecret = _tmp != 0
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpRemoteConversationId: String?
          if (_stmt.isNull(_columnIndexOfRemoteConversationId)) {
            _tmpRemoteConversationId = null
          } else {
            _tmpRemoteConversationId = _stmt.getText(_columnIndexOfRemoteConversationId)
          }
          val _tmpRemoteContactId: String?
          if (_stmt.isNull(_columnIndexOfRemoteContactId)) {
            _tmpRemoteContactId = null
          } else {
            _tmpRemoteContactId = _stmt.getText(_columnIndexOfRemoteContactId)
          }
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          // In the result, remoteContactId equals contactId and type is 'Direct', because the
          // WHERE matched on both.
          _result = ChannelEntity(_tmpId,_tmpName,_tmpSecret,_tmpUnread,_tmpType,_tmpDescription,_tmpOwnerId,_tmpCreatedAt,_tmpPendingSync,_tmpRemoteConversationId,_tmpRemoteContactId,_tmpLastRemoteSyncAt)
        } else {
          // null when the contact has no direct channel stored.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Renames every direct channel for the contact, not only the first.
   */
  public override suspend fun renameDirectForContact(contactId: String, name: String) {
    // A contact with no direct row updates nothing, and group rows are never renamed even when
    // their remoteContactId matches, because the type test excludes them.
    val _sql: String = "UPDATE channels SET name = ? WHERE type = 'Direct' AND remoteContactId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // name fills the SET at 1 and contactId the WHERE at 2, in the order the placeholders
        // appear.
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, contactId)
        // step() runs the UPDATE once for all matching rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearUnread(id: String) {
    // For example a channel with unread 7 drops to 0, and the total from observeTotalUnread falls
    // by 7 on its next emission; an id with no row changes nothing.
    val _sql: String = "UPDATE channels SET unread = 0 WHERE id = ?"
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
   * Only remoteConversationId and lastRemoteSyncAt are written. pendingSync keeps its value.
   */
  public override suspend fun markGroupRemote(id: String, remoteId: String, syncedAt: Long) {
    // Once remoteConversationId is set, the row no longer matches the IS NULL test in
    // pendingGroups, so the group stops being listed as pending.
    val _sql: String = "UPDATE channels SET remoteConversationId = ?, lastRemoteSyncAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // remoteId at 1 and syncedAt at 2 fill the SET, and id at 3 the WHERE.
        _stmt.bindText(_argIndex, remoteId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, syncedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        // An id with no row updates nothing and raises no error, leaving every other row as it
        // was.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-off read, not a flow, so groups that become pending later are only seen by calling
   * again.
   */
  public override suspend fun pendingGroups(): List<ChannelEntity> {
    // Every type other than 'Direct' counts as a group here.
    val _sql: String = "SELECT * FROM channels WHERE type != 'Direct' AND remoteConversationId IS NULL"
    // Read-only outside a transaction; a table with no pending groups returns an empty list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfRemoteConversationId: Int = getColumnIndexOrThrow(_stmt, "remoteConversationId")
        val _columnIndexOfRemoteContactId: Int = getColumnIndexOrThrow(_stmt, "remoteContactId")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _result: MutableList<ChannelEntity> = mutableListOf()
        // Each pending group row is mapped the same way as in observeAll, including its null
        // remoteConversationId.
        while (_stmt.step()) {
          val _item: ChannelEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSecret: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSecret).toInt()
          _tmpSecret = _tmp != 0
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpRemoteConversationId: String?
          if (_stmt.isNull(_columnIndexOfRemoteConversationId)) {
            _tmpRemoteConversationId = null
          } else {
            _tmpRemoteConversationId = _stmt.getText(_columnIndexOfRemoteConversationId)
          }
          val _tmpRemoteContactId: String?
          if (_stmt.isNull(_columnIndexOfRemoteContactId)) {
            _tmpRemoteContactId = null
          } else {
            _tmpRemoteContactId = _stmt.getText(_columnIndexOfRemoteContactId)
          }
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          _item = ChannelEntity(_tmpId,_tmpName,_tmpSecret,_tmpUnread,_tmpType,_tmpDescription,_tmpOwnerId,_tmpCreatedAt,_tmpPendingSync,_tmpRemoteConversationId,_tmpRemoteContactId,_tmpLastRemoteSyncAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COALESCE turns the NULL that SUM gives over an empty table into 0; for example rows with
   * unread 2, 0 and 5 emit 7, and no rows emit 0.
   */
  public override fun observeTotalUnread(now: Long): Flow<Int> {
    // now is not referenced by the query, so it is not bound.
    val _sql: String = "SELECT COALESCE(SUM(unread), 0) FROM channels"
    // Any write to channels, including one that leaves every unread count unchanged, re-runs this
    // sum.
    return createFlow(__db, false, arrayOf("channels")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // An aggregate query returns one row even over an empty table, so the else branch only
        // guards against a missing row.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the single sum column, read as a 64-bit integer and narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Kept so the flow still yields 0 rather than failing if no row were returned.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters: booleans are mapped inline and every other column is a String, Int or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
