/*
 * Stores and reads outbox delivery records in the outbox_messages table through Room, mapping each
 * row to an OutboxMessageEntity. Writes go through performSuspending with a write transaction, and
 * one-shot reads go through a read-only connection. observePending and count return Flows that
 * re-query whenever outbox_messages changes, so recordFailure, resets and deletes show up in them
 * without extra calls. Rows with permanentFailure = 1 are left out of the pending list and the
 * count until a reset clears the flag or a delete removes them.
 */
package com.evterio.comm.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.evterio.comm.data.local.entity.OutboxMessageEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * DAO for the outbox_messages table. The interface's message_id, attempt_count, created_at,
 * last_error, next_attempt_at and failed_permanently are the messageId, attempts, createdAt,
 * lastErrorCode, nextAttemptAt and permanentFailure columns here.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OutboxMessageDao_Impl(
  __db: RoomDatabase,
) : OutboxMessageDao {
  /**
   * Database that every method runs its SQL against, through either performSuspending or
   * createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Writes a whole entity as one row; used only by insert.
   */
  private val __insertAdapterOfOutboxMessageEntity: EntityInsertAdapter<OutboxMessageEntity>

  /**
   * Removes the row whose id matches the given entity; used only by delete.
   */
  private val __deleteAdapterOfOutboxMessageEntity: EntityDeleteOrUpdateAdapter<OutboxMessageEntity>
  init {
    this.__db = __db
    // Bind indices 1 to 7 follow the column list in the INSERT text, so reordering or adding a
    // column means changing both the SQL and every index in bind.
    this.__insertAdapterOfOutboxMessageEntity = object : EntityInsertAdapter<OutboxMessageEntity>() {
      // REPLACE deletes a conflicting row and inserts this one in its place.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `outbox_messages` (`id`,`messageId`,`attempts`,`createdAt`,`lastErrorCode`,`nextAttemptAt`,`permanentFailure`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OutboxMessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.messageId)
        statement.bindLong(3, entity.attempts.toLong())
        statement.bindLong(4, entity.createdAt)
        // A null lastErrorCode is stored as SQL NULL, which the reads turn back into null and
        // which resetRecoverableFailures tests with IS NOT NULL.
        val _tmpLastErrorCode: String? = entity.lastErrorCode
        if (_tmpLastErrorCode == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLastErrorCode)
        }
        statement.bindLong(6, entity.nextAttemptAt)
        // Booleans are stored as 1 or 0. The queries test permanentFailure = 0.
        val _tmp: Int = if (entity.permanentFailure) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
    this.__deleteAdapterOfOutboxMessageEntity = object : EntityDeleteOrUpdateAdapter<OutboxMessageEntity>() {
      // Matches on the primary key alone, bound from entity.id.
      protected override fun createQuery(): String = "DELETE FROM `outbox_messages` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: OutboxMessageEntity) {
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * Runs as a write inside a transaction. Because of OR REPLACE, inserting an entity whose id
   * already exists overwrites that row completely, including its attempts and permanentFailure
   * values.
   */
  public override suspend fun insert(item: OutboxMessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOutboxMessageEntity.insert(_connection, item)
  }

  /**
   * Matches on id only. An id with no row deletes nothing and raises no error.
   */
  public override suspend fun delete(item: OutboxMessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfOutboxMessageEntity.handle(_connection, item)
  }

  /**
   * Returns rows not marked permanent, oldest createdAt first. An empty table gives an empty list,
   * not null.
   */
  public override suspend fun pending(now: Long): List<OutboxMessageEntity> {
    // now is not referenced by the query, so it is not bound.
    val _sql: String = "SELECT * FROM outbox_messages WHERE permanentFailure = 0 ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the row loop. A column missing from
        // the SELECT * result makes this throw instead of reading the wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfPermanentFailure: Int = getColumnIndexOrThrow(_stmt, "permanentFailure")
        val _result: MutableList<OutboxMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpAttempts: Int
          // attempts is read as a Long and narrowed with toInt, matching how bind widened it on
          // insert.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpPermanentFailure: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPermanentFailure).toInt()
          // Any nonzero value reads as true, so a stored 2 would also count as a permanent failure
          // here, although the SQL filters test only for 0 and 1.
          _tmpPermanentFailure = _tmp != 0
          // Arguments are positional and must stay in the entity constructor's parameter order.
          _item = OutboxMessageEntity(_tmpId,_tmpMessageId,_tmpAttempts,_tmpCreatedAt,_tmpLastErrorCode,_tmpNextAttemptAt,_tmpPermanentFailure)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and row mapping as pending, but delivered as a Flow. Each emission is a freshly
   * built list that reflects the table after the latest change.
   */
  public override fun observePending(): Flow<List<OutboxMessageEntity>> {
    val _sql: String = "SELECT * FROM outbox_messages WHERE permanentFailure = 0 ORDER BY createdAt ASC"
    // The query re-runs whenever the outbox_messages table is invalidated.
    return createFlow(__db, false, arrayOf("outbox_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfPermanentFailure: Int = getColumnIndexOrThrow(_stmt, "permanentFailure")
        val _result: MutableList<OutboxMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpPermanentFailure: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPermanentFailure).toInt()
          _tmpPermanentFailure = _tmp != 0
          _item = OutboxMessageEntity(_tmpId,_tmpMessageId,_tmpAttempts,_tmpCreatedAt,_tmpLastErrorCode,_tmpNextAttemptAt,_tmpPermanentFailure)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same permanentFailure = 0 filter as observePending, so the emitted number equals the
   * size of that list at the same point in time.
   */
  public override fun count(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM outbox_messages WHERE permanentFailure = 0"
    return createFlow(__db, false, arrayOf("outbox_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even on an empty table, giving 0 there; the else branch also
        // returns 0.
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
   * Finds a row by messageId rather than by id. Without an ORDER BY, if several rows share a
   * messageId, which one LIMIT 1 returns is not fixed; no match returns null.
   */
  public override suspend fun getForMessage(messageId: String): OutboxMessageEntity? {
    val _sql: String = "SELECT * FROM outbox_messages WHERE messageId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indices start at 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfPermanentFailure: Int = getColumnIndexOrThrow(_stmt, "permanentFailure")
        val _result: OutboxMessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpPermanentFailure: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPermanentFailure).toInt()
          _tmpPermanentFailure = _tmp != 0
          _result = OutboxMessageEntity(_tmpId,_tmpMessageId,_tmpAttempts,_tmpCreatedAt,_tmpLastErrorCode,_tmpNextAttemptAt,_tmpPermanentFailure)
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
   * Removes every row with this messageId, whereas delete removes only the row with the entity's
   * id. Zero matches is not an error.
   */
  public override suspend fun deleteForMessage(messageId: String) {
    val _sql: String = "DELETE FROM outbox_messages WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        // step executes the DELETE. Its return value is ignored because the statement produces no
        // result rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records one failed attempt on the row with this id. For example, attempts 2 with permanent =
   * false becomes attempts 3 with the new error and nextAttemptAt. With permanent = true the row
   * also drops out of observePending and count.
   */
  public override suspend fun recordFailure(id: String, error: String, nextAttemptAt: Long, permanent: Boolean) {
    val _sql: String = "UPDATE outbox_messages SET attempts = attempts + 1, lastErrorCode = ?, nextAttemptAt = ?, permanentFailure = ? WHERE id = ?"
    // attempts is incremented inside SQLite, so the caller need not read it first.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind order follows the placeholders in the SQL: error, nextAttemptAt, the 1 or 0 flag,
        // then id in the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, error)
        _argIndex = 2
        _stmt.bindLong(_argIndex, nextAttemptAt)
        _argIndex = 3
        val _tmp: Int = if (permanent) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * For every row that is permanent, has attempts, or has a future time set, clears
   * permanentFailure and nextAttemptAt but keeps attempts and lastErrorCode. For example, attempts
   * 5, permanentFailure 1, nextAttemptAt 1000 becomes attempts 5, permanentFailure 0,
   * nextAttemptAt 0.
   */
  public override suspend fun resetAllForManualRetry() {
    val _sql: String = "UPDATE outbox_messages SET permanentFailure = 0, nextAttemptAt = 0 WHERE permanentFailure = 1 OR attempts > 0 OR nextAttemptAt > 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fully resets every row with this messageId, whether or not it was permanent. createdAt is
   * untouched, so the row keeps its place in the createdAt ordering of pending and observePending.
   */
  public override suspend fun resetForManualRetry(messageId: String) {
    val _sql: String = "UPDATE outbox_messages SET permanentFailure = 0, attempts = 0, nextAttemptAt = 0, lastErrorCode = NULL WHERE messageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resets counters and errors on non-permanent rows only, so permanently failed rows stay
   * excluded. The OR conditions skip rows that are already at 0, 0 and NULL.
   */
  public override suspend fun resetRecoverableFailures() {
    val _sql: String = "UPDATE outbox_messages SET attempts = 0, nextAttemptAt = 0, lastErrorCode = NULL WHERE permanentFailure = 0 AND (attempts > 0 OR nextAttemptAt > 0 OR lastErrorCode IS NOT NULL)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes permanent rows whose lastErrorCode starts with the literal prefix; % matches any
   * suffix. Rows with a NULL lastErrorCode never match LIKE, so they are kept.
   */
  public override suspend fun deleteLegacyPermanentFailures() {
    val _sql: String = "DELETE FROM outbox_messages WHERE permanentFailure = 1 AND lastErrorCode LIKE 'Permanent delivery failure:%'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters: permanentFailure is mapped inline and every other column is a String, Int or
     * Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
