/*
 * Implements TrustedDeviceDao against the trusted_devices table of a RoomDatabase using SQLite
 * statements. Writes run through performSuspending in a write transaction: upsert and upsertAll
 * share one upsert adapter, while delete, rename and updateStatus each prepare, bind, step and
 * close a single statement. Reads either return a result once (trustedForOwner, get) or, in
 * observeAll and observeForOwner, return a Flow that re-runs its query whenever Room reports that
 * trusted_devices changed. Every read looks up column indices by name and then builds
 * TrustedDeviceEntity rows, so the column order in the table does not matter.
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

import com.evterio.comm.data.local.entity.TrustedDeviceEntity

import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class TrustedDeviceDao_Impl(
  __db: RoomDatabase,
) : TrustedDeviceDao {
  /**
   * Database that every query runs against; it is assigned once in init from the constructor
   * argument of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by upsert and upsertAll; it pairs an insert adapter with an
   * update adapter keyed on id.
   */
  private val __upsertAdapterOfTrustedDeviceEntity: EntityUpsertAdapter<TrustedDeviceEntity>
  init {
    this.__db = __db
    // Upsert first runs the plain INSERT; when that fails on a unique constraint, such as an id
    // that already exists, the adapter runs the UPDATE below with the same entity, so the existing
    // row is changed in place.
    this.__upsertAdapterOfTrustedDeviceEntity = EntityUpsertAdapter<TrustedDeviceEntity>(object : EntityInsertAdapter<TrustedDeviceEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `trusted_devices` (`id`,`ownerId`,`name`,`publicKey`,`trustStatus`,`createdAt`,`keyFingerprint`,`keyVersion`,`lastSeenAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Binds parameters in the same order as the column list in createQuery; positions are
      // 1-based, and reordering one list without the other would put values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: TrustedDeviceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ownerId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.publicKey)
        statement.bindText(5, entity.trustStatus)
        statement.bindLong(6, entity.createdAt)
        statement.bindText(7, entity.keyFingerprint)
        // keyVersion is widened to Long for bindLong; every read narrows it back with toInt.
        statement.bindLong(8, entity.keyVersion.toLong())
        val _tmplastSeenAt: Long? = entity.lastSeenAt
        // A null lastSeenAt is stored as SQL NULL rather than as a number, so readers can tell an
        // absent value from a timestamp of 0.
        if (_tmplastSeenAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmplastSeenAt)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<TrustedDeviceEntity>() {
      // The id is written back into itself and is also used in the WHERE clause, so this update
      // never changes a row's key; it only refreshes the other columns of the row whose id
      // collided on insert.
      protected override fun createQuery(): String = "UPDATE `trusted_devices` SET `id` = ?,`ownerId` = ?,`name` = ?,`publicKey` = ?,`trustStatus` = ?,`createdAt` = ?,`keyFingerprint` = ?,`keyVersion` = ?,`lastSeenAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TrustedDeviceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ownerId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.publicKey)
        statement.bindText(5, entity.trustStatus)
        statement.bindLong(6, entity.createdAt)
        statement.bindText(7, entity.keyFingerprint)
        statement.bindLong(8, entity.keyVersion.toLong())
        val _tmplastSeenAt: Long? = entity.lastSeenAt
        if (_tmplastSeenAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmplastSeenAt)
        }
        // Position 10 fills the WHERE id; without it the statement would match no row.
        statement.bindText(10, entity.id)
      }
    })
  }

  /**
   * Runs in a write transaction (read-only false, transaction true), so the insert attempt and any
   * fallback update happen together.
   */
  public override suspend fun upsert(item: TrustedDeviceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfTrustedDeviceEntity.upsert(_connection, item)
  }

  /**
   * All items share one transaction: an error other than the handled conflict aborts the whole
   * batch. An empty list writes nothing.
   */
  public override suspend fun upsertAll(items: List<TrustedDeviceEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfTrustedDeviceEntity.upsert(_connection, items)
  }

  /**
   * Emits a fresh list, newest createdAt first, each time Room invalidates trusted_devices; an
   * empty table emits an empty list. Rows with equal createdAt come back in no guaranteed order.
   */
  public override fun observeAll(): Flow<List<TrustedDeviceEntity>> {
    val _sql: String = "SELECT * FROM trusted_devices ORDER BY createdAt DESC"
    // The table-name array tells Room which table's changes re-trigger this query; false means the
    // query runs without a transaction.
    return createFlow(__db, false, arrayOf("trusted_devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved by name because SELECT * gives no fixed column order; a missing
        // column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfTrustStatus: Int = getColumnIndexOrThrow(_stmt, "trustStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "keyFingerprint")
        val _columnIndexOfKeyVersion: Int = getColumnIndexOrThrow(_stmt, "keyVersion")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: MutableList<TrustedDeviceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrustedDeviceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPublicKey: String
          _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          val _tmpTrustStatus: String
          _tmpTrustStatus = _stmt.getText(_columnIndexOfTrustStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpKeyFingerprint: String
          _tmpKeyFingerprint = _stmt.getText(_columnIndexOfKeyFingerprint)
          val _tmpKeyVersion: Int
          // The stored integer is narrowed to Int; a value outside Int range wraps. For example,
          // 4294967297 (2^32 + 1) reads back as 1.
          _tmpKeyVersion = _stmt.getLong(_columnIndexOfKeyVersion).toInt()
          val _tmpLastSeenAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSeenAt)) {
            _tmpLastSeenAt = null
          } else {
            _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          }
          _item = TrustedDeviceEntity(
            id = _tmpId,
            ownerId = _tmpOwnerId,
            name = _tmpName,
            publicKey = _tmpPublicKey,
            trustStatus = _tmpTrustStatus,
            createdAt = _tmpCreatedAt,
            keyFingerprint = _tmpKeyFingerprint,
            keyVersion = _tmpKeyVersion,
            lastSeenAt = _tmpLastSeenAt,
          )
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same mapping and ordering as observeAll but filters to one owner. Invalidation is per
   * table, so a change to another owner's row also makes this flow re-run and re-emit this owner's
   * list.
   */
  public override fun observeForOwner(ownerId: String): Flow<List<TrustedDeviceEntity>> {
    val _sql: String = "SELECT * FROM trusted_devices WHERE ownerId=? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("trusted_devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // ownerId is bound as a parameter rather than pasted into the SQL, so all of its
        // characters are matched literally.
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfTrustStatus: Int = getColumnIndexOrThrow(_stmt, "trustStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "keyFingerprint")
        val _columnIndexOfKeyVersion: Int = getColumnIndexOrThrow(_stmt, "keyVersion")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: MutableList<TrustedDeviceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrustedDeviceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPublicKey: String
          _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          val _tmpTrustStatus: String
          _tmpTrustStatus = _stmt.getText(_columnIndexOfTrustStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpKeyFingerprint: String
          _tmpKeyFingerprint = _stmt.getText(_columnIndexOfKeyFingerprint)
          val _tmpKeyVersion: Int
          _tmpKeyVersion = _stmt.getLong(_columnIndexOfKeyVersion).toInt()
          val _tmpLastSeenAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSeenAt)) {
            _tmpLastSeenAt = null
          } else {
            _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          }
          _item = TrustedDeviceEntity(
            id = _tmpId,
            ownerId = _tmpOwnerId,
            name = _tmpName,
            publicKey = _tmpPublicKey,
            trustStatus = _tmpTrustStatus,
            createdAt = _tmpCreatedAt,
            keyFingerprint = _tmpKeyFingerprint,
            keyVersion = _tmpKeyVersion,
            lastSeenAt = _tmpLastSeenAt,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of rows whose trustStatus is exactly 'Trusted'. SQLite compares text
   * case-sensitively by default, so a status written as 'trusted' through updateStatus is left
   * out. There is no ORDER BY, so the order is unspecified, and no match gives an empty list.
   */
  public override suspend fun trustedForOwner(ownerId: String): List<TrustedDeviceEntity> {
    val _sql: String = "SELECT * FROM trusted_devices WHERE ownerId=? AND trustStatus='Trusted'"
    // Runs as a read-only query without opening a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ownerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfTrustStatus: Int = getColumnIndexOrThrow(_stmt, "trustStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "keyFingerprint")
        val _columnIndexOfKeyVersion: Int = getColumnIndexOrThrow(_stmt, "keyVersion")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: MutableList<TrustedDeviceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrustedDeviceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPublicKey: String
          _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          val _tmpTrustStatus: String
          _tmpTrustStatus = _stmt.getText(_columnIndexOfTrustStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpKeyFingerprint: String
          _tmpKeyFingerprint = _stmt.getText(_columnIndexOfKeyFingerprint)
          val _tmpKeyVersion: Int
          _tmpKeyVersion = _stmt.getLong(_columnIndexOfKeyVersion).toInt()
          val _tmpLastSeenAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSeenAt)) {
            _tmpLastSeenAt = null
          } else {
            _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          }
          _item = TrustedDeviceEntity(
            id = _tmpId,
            ownerId = _tmpOwnerId,
            name = _tmpName,
            publicKey = _tmpPublicKey,
            trustStatus = _tmpTrustStatus,
            createdAt = _tmpCreatedAt,
            keyFingerprint = _tmpKeyFingerprint,
            keyVersion = _tmpKeyVersion,
            lastSeenAt = _tmpLastSeenAt,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row with this id, or null when none matches; LIMIT 1 stops the query after one
   * row.
   */
  public override suspend fun get(id: String): TrustedDeviceEntity? {
    val _sql: String = "SELECT * FROM trusted_devices WHERE id=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "ownerId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfTrustStatus: Int = getColumnIndexOrThrow(_stmt, "trustStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "keyFingerprint")
        val _columnIndexOfKeyVersion: Int = getColumnIndexOrThrow(_stmt, "keyVersion")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _result: TrustedDeviceEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerId: String
          _tmpOwnerId = _stmt.getText(_columnIndexOfOwnerId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPublicKey: String
          _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          val _tmpTrustStatus: String
          _tmpTrustStatus = _stmt.getText(_columnIndexOfTrustStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpKeyFingerprint: String
          _tmpKeyFingerprint = _stmt.getText(_columnIndexOfKeyFingerprint)
          val _tmpKeyVersion: Int
          _tmpKeyVersion = _stmt.getLong(_columnIndexOfKeyVersion).toInt()
          val _tmpLastSeenAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSeenAt)) {
            _tmpLastSeenAt = null
          } else {
            _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          }
          _result = TrustedDeviceEntity(
            id = _tmpId,
            ownerId = _tmpOwnerId,
            name = _tmpName,
            publicKey = _tmpPublicKey,
            trustStatus = _tmpTrustStatus,
            createdAt = _tmpCreatedAt,
            keyFingerprint = _tmpKeyFingerprint,
            keyVersion = _tmpKeyVersion,
            lastSeenAt = _tmpLastSeenAt,
          )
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
   * Deleting an id that does not exist changes nothing and raises no error.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM trusted_devices WHERE id=?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindText(_argIndex, id)
        // One step runs the statement; a DELETE returns no rows, so the result of step is not
        // used.
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Changes only the name column; if no row has this id, the update matches nothing and returns
   * normally. Both observe flows re-emit after it, because they watch the whole table.
   */
  public override suspend fun rename(id: String, name: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE trusted_devices SET name=? WHERE id=?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindText(_argIndex, name)
        // Parameter order follows the SQL: the new name fills the SET placeholder and the id fills
        // the WHERE placeholder. Swapping them would look up a row by its new name.
        _argIndex = 2
        bindText(_argIndex, id)
        step()
      } finally {
        close()
      }
    }
  }

  /**
   * Writes any string as the status; only the exact text 'Trusted' makes the row visible to
   * trustedForOwner. An unknown id is a silent no-op.
   */
  public override suspend fun updateStatus(id: String, status: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE trusted_devices SET trustStatus=? WHERE id=?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        bindText(_argIndex, status)
        _argIndex = 2
        bindText(_argIndex, id)
        step()
      } finally {
        close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to a SQLite text or integer value, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
