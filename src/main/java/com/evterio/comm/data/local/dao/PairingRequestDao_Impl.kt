/*
 * Keeps pairing requests in the pairing_requests table through Room, implementing
 * PairingRequestDao against the one RoomDatabase passed to the constructor. Writes go through two
 * adapters built once in init: an insert-or-replace adapter for upsert and upsertAll and a
 * delete-by-id adapter for delete. Each write runs through performSuspending as a write
 * transaction, and each one-shot read runs as a read without a transaction. The observe methods
 * wrap their query in createFlow, which runs it again after any change to pairing_requests. Every
 * read that returns entities turns each row's ten columns into a PairingRequestEntity, turning SQL
 * NULL into Kotlin null in the five nullable columns.
 */
package com.evterio.comm.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.evterio.comm.data.local.entity.PairingRequestEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * DAO for the pairing_requests table. The interface's remote_user_id and created_at are the
 * remoteUserId and createdAt columns here, and directions and statuses use the stored names
 * ('Incoming', 'Outgoing', 'Pending'). There is no remote_request_id column. A row that came back
 * from the server has lastRemoteSyncAt set and a local placeholder does not, so lastRemoteSyncAt
 * stands in for it.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PairingRequestDao_Impl(
  __db: RoomDatabase,
) : PairingRequestDao {
  /**
   * Every method hands this database to performSuspending or createFlow, so all reads, writes and
   * Flow invalidations go through the same Room instance.
   */
  private val __db: RoomDatabase

  /**
   * Shared by upsert and upsertAll, so a single entity and a batch are written with the same
   * statement and the same column binding.
   */
  private val __insertAdapterOfPairingRequestEntity: EntityInsertAdapter<PairingRequestEntity>

  /**
   * Used only by delete. Its statement binds just the id, so the other fields of the entity passed
   * in play no part in which row is removed.
   */
  private val __deleteAdapterOfPairingRequestEntity: EntityDeleteOrUpdateAdapter<PairingRequestEntity>
  /**
   * Both adapters are assigned here, before any DAO method can run, which is why the fields can be
   * non-null vals with no lazy setup.
   */
  init {
    this.__db = __db
    // The ten placeholders follow the column list in order, and bind below fills positions 1 to 10
    // in that same order. Adding, removing or reordering a column means changing the list and the
    // bind positions together, or values land in the wrong columns.
    this.__insertAdapterOfPairingRequestEntity = object : EntityInsertAdapter<PairingRequestEntity>() {
      // REPLACE deletes a conflicting row and inserts this one in its place.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pairing_requests` (`id`,`payload`,`contactId`,`status`,`createdAt`,`direction`,`remoteUserId`,`remoteDeviceId`,`safeErrorCode`,`lastRemoteSyncAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Non-null fields (id, payload, status, createdAt, direction) are bound directly. Each
      // nullable field is checked first, so a null becomes SQL NULL rather than text. For example,
      // an entity with contactId = null and remoteUserId = "u1" binds NULL at position 3 and "u1"
      // at position 7.
      protected override fun bind(statement: SQLiteStatement, entity: PairingRequestEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        val _tmpContactId: String? = entity.contactId
        if (_tmpContactId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpContactId)
        }
        // Status is stored as the exact text given. The queries below compare against the literal
        // 'Pending', so a status written with different spelling or case will not match them.
        statement.bindText(4, entity.status)
        statement.bindLong(5, entity.createdAt)
        // Direction is stored as given. observeIncoming, observeOutgoing and the pending counts
        // match only the exact texts 'Incoming' and 'Outgoing'.
        statement.bindText(6, entity.direction)
        val _tmpRemoteUserId: String? = entity.remoteUserId
        if (_tmpRemoteUserId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRemoteUserId)
        }
        val _tmpRemoteDeviceId: String? = entity.remoteDeviceId
        if (_tmpRemoteDeviceId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRemoteDeviceId)
        }
        val _tmpSafeErrorCode: String? = entity.safeErrorCode
        if (_tmpSafeErrorCode == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSafeErrorCode)
        }
        // A null lastRemoteSyncAt marks a request that was never synced.
        val _tmpLastRemoteSyncAt: Long? = entity.lastRemoteSyncAt
        if (_tmpLastRemoteSyncAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpLastRemoteSyncAt)
        }
      }
    }
    // Built once and reused for every delete call.
    this.__deleteAdapterOfPairingRequestEntity = object : EntityDeleteOrUpdateAdapter<PairingRequestEntity>() {
      // Matches on the primary key alone, bound from entity.id.
      protected override fun createQuery(): String = "DELETE FROM `pairing_requests` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PairingRequestEntity) {
        // Position 1 is the only placeholder in the DELETE, so the primary key alone picks the
        // row.
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * Because the insert uses REPLACE, an existing row with the same id is replaced as a whole, not
   * merged. Passing an entity whose lastRemoteSyncAt is null over a synced row therefore clears
   * the sync mark, and the row then counts as unsynced for syncedPendingFor and
   * deleteFailedLocalPending.
   */
  public override suspend fun upsert(item: PairingRequestEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPairingRequestEntity.insert(_connection, item)
  }

  /**
   * The whole list runs in one transaction, so a failure rolls back every item.
   */
  public override suspend fun upsertAll(items: List<PairingRequestEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPairingRequestEntity.insert(_connection, items)
  }

  /**
   * Matches on id only. An id with no row deletes nothing and raises no error.
   */
  public override suspend fun delete(item: PairingRequestEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfPairingRequestEntity.handle(_connection, item)
  }

  /**
   * Returns a Pending request for this remote user whatever its direction or sync state, or null
   * when there is none. The query has LIMIT 1 and no ORDER BY, so if several Pending rows exist
   * for the user, the query does not fix which one comes back.
   */
  public override suspend fun pendingFor(remoteUserId: String): PairingRequestEntity? {
    // SQLite compares text case-sensitively by default, so only rows whose status is exactly
    // 'Pending' match.
    val _sql: String = "SELECT * FROM pairing_requests WHERE remoteUserId = ? AND status = 'Pending' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The remote user id is the statement's only parameter, so it is bound at index 1.
        _stmt.bindText(_argIndex, remoteUserId)
        // Each column's position is looked up by name in the result of SELECT *, so the mapping
        // does not depend on the table's column order. A missing column throws here instead of
        // reading the wrong value.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _columnIndexOfRemoteDeviceId: Int = getColumnIndexOrThrow(_stmt, "remoteDeviceId")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _result: PairingRequestEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpContactId: String?
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null
          } else {
            _tmpContactId = _stmt.getText(_columnIndexOfContactId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          val _tmpRemoteDeviceId: String?
          if (_stmt.isNull(_columnIndexOfRemoteDeviceId)) {
            _tmpRemoteDeviceId = null
          } else {
            _tmpRemoteDeviceId = _stmt.getText(_columnIndexOfRemoteDeviceId)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          // The arguments are positional and must keep the entity constructor's parameter order.
          // Swapping two String arguments would still compile but would store values in the wrong
          // fields.
          _result = PairingRequestEntity(_tmpId,_tmpPayload,_tmpContactId,_tmpStatus,_tmpCreatedAt,_tmpDirection,_tmpRemoteUserId,_tmpRemoteDeviceId,_tmpSafeErrorCode,_tmpLastRemoteSyncAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a
        // read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same lookup as pendingFor with one extra condition. For a user whose only Pending row has a
   * null lastRemoteSyncAt, pendingFor returns that row and this method returns null.
   */
  public override suspend fun syncedPendingFor(remoteUserId: String): PairingRequestEntity? {
    // lastRemoteSyncAt IS NOT NULL stands in for remote_request_id IS NOT NULL.
    val _sql: String = "SELECT * FROM pairing_requests WHERE remoteUserId = ? AND status = 'Pending' AND lastRemoteSyncAt IS NOT NULL LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, remoteUserId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _columnIndexOfRemoteDeviceId: Int = getColumnIndexOrThrow(_stmt, "remoteDeviceId")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _result: PairingRequestEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpContactId: String?
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null
          } else {
            _tmpContactId = _stmt.getText(_columnIndexOfContactId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          val _tmpRemoteDeviceId: String?
          if (_stmt.isNull(_columnIndexOfRemoteDeviceId)) {
            _tmpRemoteDeviceId = null
          } else {
            _tmpRemoteDeviceId = _stmt.getText(_columnIndexOfRemoteDeviceId)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          _result = PairingRequestEntity(_tmpId,_tmpPayload,_tmpContactId,_tmpStatus,_tmpCreatedAt,_tmpDirection,_tmpRemoteUserId,_tmpRemoteDeviceId,_tmpSafeErrorCode,_tmpLastRemoteSyncAt)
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
   * The subquery finds, for each remote user, the latest createdAt among their incoming rows, and
   * a row is kept only if it has that time. Status is not filtered, so a Pending row at 100 is
   * hidden when the same user has an incoming row of any status at 200. Two rows of one user that
   * share the latest createdAt both appear. A row with a null remoteUserId never matches
   * p.remoteUserId in the subquery, so its MAX is NULL and that row is left out.
   */
  public override fun observeIncoming(): Flow<List<PairingRequestEntity>> {
    // Only the newest incoming request of each remote user is returned.
    val _sql: String = "SELECT * FROM pairing_requests WHERE direction = 'Incoming' AND createdAt = (SELECT MAX(createdAt) FROM pairing_requests AS p WHERE p.remoteUserId = pairing_requests.remoteUserId AND p.direction = 'Incoming') ORDER BY createdAt DESC"
    // The table list names only pairing_requests, so every write to that table makes the Flow run
    // the query again and emit a fresh list.
    return createFlow(__db, false, arrayOf("pairing_requests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _columnIndexOfRemoteDeviceId: Int = getColumnIndexOrThrow(_stmt, "remoteDeviceId")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        // Starts empty, so the Flow emits an empty list, not null, when no incoming rows exist.
        val _result: MutableList<PairingRequestEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PairingRequestEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpContactId: String?
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null
          } else {
            _tmpContactId = _stmt.getText(_columnIndexOfContactId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          val _tmpRemoteDeviceId: String?
          if (_stmt.isNull(_columnIndexOfRemoteDeviceId)) {
            _tmpRemoteDeviceId = null
          } else {
            _tmpRemoteDeviceId = _stmt.getText(_columnIndexOfRemoteDeviceId)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          _item = PairingRequestEntity(_tmpId,_tmpPayload,_tmpContactId,_tmpStatus,_tmpCreatedAt,_tmpDirection,_tmpRemoteUserId,_tmpRemoteDeviceId,_tmpSafeErrorCode,_tmpLastRemoteSyncAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every incoming Pending row, including several from the same remote user. It can
   * therefore be larger than the number of Pending entries shown by observeIncoming, which keeps
   * only each user's newest row.
   */
  public override fun observeIncomingPendingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM pairing_requests WHERE direction = 'Incoming' AND status = 'Pending'"
    return createFlow(__db, false, arrayOf("pairing_requests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) with no GROUP BY yields exactly one row, 0 on an empty table. The else branch
        // only covers a step that returns no row.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read from column 0, the only column the query returns, and narrowed from
          // Long to Int.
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
   * One-shot read of the same count that observeIncomingPendingCount emits. It reads once and does
   * not watch the table.
   */
  public override suspend fun incomingPendingCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM pairing_requests WHERE direction = 'Incoming' AND status = 'Pending'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
   * Looks up by primary key, so at most one row can match, and null means no row with this id
   * exists.
   */
  public override suspend fun `get`(id: String): PairingRequestEntity? {
    val _sql: String = "SELECT * FROM pairing_requests WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _columnIndexOfRemoteDeviceId: Int = getColumnIndexOrThrow(_stmt, "remoteDeviceId")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _result: PairingRequestEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpContactId: String?
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null
          } else {
            _tmpContactId = _stmt.getText(_columnIndexOfContactId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          val _tmpRemoteDeviceId: String?
          if (_stmt.isNull(_columnIndexOfRemoteDeviceId)) {
            _tmpRemoteDeviceId = null
          } else {
            _tmpRemoteDeviceId = _stmt.getText(_columnIndexOfRemoteDeviceId)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          _result = PairingRequestEntity(_tmpId,_tmpPayload,_tmpContactId,_tmpStatus,_tmpCreatedAt,_tmpDirection,_tmpRemoteUserId,_tmpRemoteDeviceId,_tmpSafeErrorCode,_tmpLastRemoteSyncAt)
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
   * Unlike observeIncoming, this keeps every outgoing row of every status and every remote user,
   * newest first.
   */
  public override fun observeOutgoing(): Flow<List<PairingRequestEntity>> {
    // Rows with equal createdAt have no defined order among themselves, so their order in the list
    // may differ from one emission to the next.
    val _sql: String = "SELECT * FROM pairing_requests WHERE direction = 'Outgoing' ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("pairing_requests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _columnIndexOfRemoteDeviceId: Int = getColumnIndexOrThrow(_stmt, "remoteDeviceId")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _result: MutableList<PairingRequestEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PairingRequestEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpContactId: String?
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null
          } else {
            _tmpContactId = _stmt.getText(_columnIndexOfContactId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          val _tmpRemoteDeviceId: String?
          if (_stmt.isNull(_columnIndexOfRemoteDeviceId)) {
            _tmpRemoteDeviceId = null
          } else {
            _tmpRemoteDeviceId = _stmt.getText(_columnIndexOfRemoteDeviceId)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          _item = PairingRequestEntity(_tmpId,_tmpPayload,_tmpContactId,_tmpStatus,_tmpCreatedAt,_tmpDirection,_tmpRemoteUserId,_tmpRemoteDeviceId,_tmpSafeErrorCode,_tmpLastRemoteSyncAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows of both directions and all statuses, newest createdAt first.
   */
  public override fun observeAll(): Flow<List<PairingRequestEntity>> {
    val _sql: String = "SELECT * FROM pairing_requests ORDER BY createdAt DESC"
    // The query re-runs whenever the pairing_requests table is invalidated.
    return createFlow(__db, false, arrayOf("pairing_requests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Mapping is the same as in the other list queries: column positions by name, nullable
      // columns checked, one entity per row.
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _columnIndexOfRemoteDeviceId: Int = getColumnIndexOrThrow(_stmt, "remoteDeviceId")
        val _columnIndexOfSafeErrorCode: Int = getColumnIndexOrThrow(_stmt, "safeErrorCode")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _result: MutableList<PairingRequestEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PairingRequestEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpContactId: String?
          if (_stmt.isNull(_columnIndexOfContactId)) {
            _tmpContactId = null
          } else {
            _tmpContactId = _stmt.getText(_columnIndexOfContactId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          val _tmpRemoteDeviceId: String?
          if (_stmt.isNull(_columnIndexOfRemoteDeviceId)) {
            _tmpRemoteDeviceId = null
          } else {
            _tmpRemoteDeviceId = _stmt.getText(_columnIndexOfRemoteDeviceId)
          }
          val _tmpSafeErrorCode: String?
          if (_stmt.isNull(_columnIndexOfSafeErrorCode)) {
            _tmpSafeErrorCode = null
          } else {
            _tmpSafeErrorCode = _stmt.getText(_columnIndexOfSafeErrorCode)
          }
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          _item = PairingRequestEntity(_tmpId,_tmpPayload,_tmpContactId,_tmpStatus,_tmpCreatedAt,_tmpDirection,_tmpRemoteUserId,_tmpRemoteDeviceId,_tmpSafeErrorCode,_tmpLastRemoteSyncAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every Pending row whose lastRemoteSyncAt is null, in either direction. Rows with any
   * other status, and Pending rows that carry a sync time, are kept.
   */
  public override suspend fun deleteFailedLocalPending() {
    // lastRemoteSyncAt IS NULL stands in for remote_request_id IS NULL.
    val _sql: String = "DELETE FROM pairing_requests WHERE lastRemoteSyncAt IS NULL AND status = 'Pending'"
    // Runs as a write transaction, so the delete is applied as a whole or not at all, and
    // observers of pairing_requests run their queries again afterwards.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step executes the DELETE. The number of removed rows is not returned, and when
        // nothing matches the call simply does nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both methods of this companion return an empty list, since every column of pairing_requests is
   * read and written as plain String or Long.
   */
  public companion object {
    /**
     * No type converters: direction and status are plain TEXT, and every column maps directly to
     * String or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
