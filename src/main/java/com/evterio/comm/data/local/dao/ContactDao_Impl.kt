/*
 * Maps ContactEntity objects to and from rows of the `contacts` SQLite table through Room's
 * connection API. Writes go through two statement adapters built once in init: a delete by key,
 * and an upsert that pairs an INSERT with an UPDATE keyed on `id`. Each read prepares a SELECT,
 * looks up every column's position by name, and converts each row field by field into a
 * ContactEntity. On the way it turns 0/1 integers into Booleans and SQL NULL into Kotlin null. The
 * one-shot reads suspend on a read-only connection. The observe* methods return Flows that re-run
 * their query whenever Room reports the `contacts` table changed.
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

import com.evterio.comm.data.local.entity.ContactEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  /**
   * Every read and write runs against this database. The Flows below are re-triggered through its
   * change tracking when the adapters here write to `contacts`.
   */
  private val __db: RoomDatabase

  /**
   * Deletes one row by primary key. Only `entity.id` is bound, so the other fields of the entity
   * passed in have no effect on which row goes.
   */
  private val __deleteAdapterOfContactEntity: EntityDeleteOrUpdateAdapter<ContactEntity>

  /**
   * Room's EntityUpsertAdapter runs the INSERT first. If that fails on a unique-key conflict, it
   * runs the UPDATE with the same entity instead, so an existing row is overwritten in place
   * rather than deleted and re-inserted.
   */
  private val __upsertAdapterOfContactEntity: EntityUpsertAdapter<ContactEntity>
  init {
    this.__db = __db
    this.__deleteAdapterOfContactEntity = object : EntityDeleteOrUpdateAdapter<ContactEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `contacts` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        // SQLite placeholders are 1-based, so index 1 is the single `?`. An id that matches no row
        // deletes nothing and raises no error.
        statement.bindText(1, entity.id)
      }
    }
    // The constructor takes the insert adapter first and the update adapter second; the update is
    // only the fallback path.
    this.__upsertAdapterOfContactEntity = EntityUpsertAdapter<ContactEntity>(object : EntityInsertAdapter<ContactEntity>() {
      // The seventeen column names here, the seventeen placeholders and the bind indexes below
      // must stay in the same order. Adding a field to ContactEntity means changing this list,
      // both bind methods and all five readers further down.
      protected override fun createQuery(): String = "INSERT INTO `contacts` (`id`,`deviceId`,`callsign`,`displayName`,`publicIdentityKey`,`keyFingerprint`,`trustStatus`,`createdAt`,`remoteUserId`,`keyAlgorithm`,`keyVersion`,`lastRemoteSyncAt`,`isFavorite`,`isIce`,`privateNickname`,`anonId`,`username`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Non-null Strings go through bindText and numbers through bindLong. Only remoteUserId and
      // lastRemoteSyncAt are nullable, and they need the explicit bindNull branches below because
      // bindText and bindLong take non-null values.
      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.deviceId)
        statement.bindText(3, entity.callsign)
        statement.bindText(4, entity.displayName)
        statement.bindText(5, entity.publicIdentityKey)
        statement.bindText(6, entity.keyFingerprint)
        statement.bindText(7, entity.trustStatus)
        statement.bindLong(8, entity.createdAt)
        // The value is copied to a local so the null check smart-casts it. A null here stores SQL
        // NULL in column 9, and such a row can never be found by getByRemoteId.
        val _tmpRemoteUserId: String? = entity.remoteUserId
        if (_tmpRemoteUserId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpRemoteUserId)
        }
        statement.bindText(10, entity.keyAlgorithm)
        // SQLite keeps all integers as 64-bit, so the Int is widened here, and the readers narrow
        // it back with toInt. For example, version 3 is written as 3L and read back as 3.
        statement.bindLong(11, entity.keyVersion.toLong())
        val _tmpLastRemoteSyncAt: Long? = entity.lastRemoteSyncAt
        if (_tmpLastRemoteSyncAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLastRemoteSyncAt)
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers treat any
        // non-zero value as true.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        val _tmp_1: Int = if (entity.isIce) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        statement.bindText(15, entity.privateNickname)
        statement.bindText(16, entity.anonId)
        statement.bindText(17, entity.username)
      }
    }, object : EntityDeleteOrUpdateAdapter<ContactEntity>() {
      // Runs only after the INSERT above hits a key conflict. It rewrites every column of the row
      // whose `id` matches, including `id` itself.
      protected override fun createQuery(): String = "UPDATE `contacts` SET `id` = ?,`deviceId` = ?,`callsign` = ?,`displayName` = ?,`publicIdentityKey` = ?,`keyFingerprint` = ?,`trustStatus` = ?,`createdAt` = ?,`remoteUserId` = ?,`keyAlgorithm` = ?,`keyVersion` = ?,`lastRemoteSyncAt` = ?,`isFavorite` = ?,`isIce` = ?,`privateNickname` = ?,`anonId` = ?,`username` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.deviceId)
        statement.bindText(3, entity.callsign)
        statement.bindText(4, entity.displayName)
        statement.bindText(5, entity.publicIdentityKey)
        statement.bindText(6, entity.keyFingerprint)
        statement.bindText(7, entity.trustStatus)
        statement.bindLong(8, entity.createdAt)
        val _tmpRemoteUserId: String? = entity.remoteUserId
        if (_tmpRemoteUserId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpRemoteUserId)
        }
        statement.bindText(10, entity.keyAlgorithm)
        statement.bindLong(11, entity.keyVersion.toLong())
        val _tmpLastRemoteSyncAt: Long? = entity.lastRemoteSyncAt
        if (_tmpLastRemoteSyncAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLastRemoteSyncAt)
        }
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        val _tmp_1: Int = if (entity.isIce) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        statement.bindText(15, entity.privateNickname)
        statement.bindText(16, entity.anonId)
        statement.bindText(17, entity.username)
        // Placeholder 18 is the WHERE key. It gets the same entity.id as placeholder 1, so setting
        // `id` leaves the key unchanged, and the update touches only the row that caused the
        // conflict.
        statement.bindText(18, entity.id)
      }
    })
  }

  /**
   * The flags are isReadOnly = false and inTransaction = true, so this runs on a writable
   * connection inside a transaction. The affected-row count that handle returns is discarded, so
   * callers can't tell whether a row existed.
   */
  public override suspend fun delete(item: ContactEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfContactEntity.handle(_connection, item)
  }

  /**
   * Takes the same writable, transactional path as delete. After commit, the Flows from
   * observeAll, observe and observeTrusted re-query, because they watch the `contacts` table.
   */
  public override suspend fun upsert(item: ContactEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfContactEntity.upsert(_connection, item)
  }

  /**
   * All items share one transaction, and each gets its own insert-or-update attempt. An exception
   * on any item rolls back the earlier ones too, and an empty list runs no statement. If the list
   * holds two entities with id "a", the first inserts and the second updates, so the last one
   * wins.
   */
  public override suspend fun upsertAll(items: List<ContactEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfContactEntity.upsert(_connection, items)
  }

  /**
   * Each emission is a freshly built list of every contact. An empty table yields an empty list,
   * not null.
   */
  public override fun observeAll(): Flow<List<ContactEntity>> {
    // There is no secondary sort key, so contacts with equal displayName come back in an order
    // SQLite does not fix.
    val _sql: String = "SELECT * FROM contacts ORDER BY displayName"
    // false means the query is not wrapped in its own transaction. The array names the only table
    // whose changes trigger a re-query, so writes to other tables never cause an emission.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement even when a column lookup or a row
      // conversion throws.
      try {
        // Positions are resolved by column name, not by the order of `*`, so the mapping holds
        // even if the table's column order differs. A missing column throws here, before any row
        // is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfCallsign: Int = getColumnIndexOrThrow(_stmt, "callsign")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfPublicIdentityKey: Int = getColumnIndexOrThrow(_stmt, "publicIdentityKey")
        val _columnIndexOfKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "keyFingerprint")
        val _columnIndexOfTrustStatus: Int = getColumnIndexOrThrow(_stmt, "trustStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _columnIndexOfKeyAlgorithm: Int = getColumnIndexOrThrow(_stmt, "keyAlgorithm")
        val _columnIndexOfKeyVersion: Int = getColumnIndexOrThrow(_stmt, "keyVersion")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsIce: Int = getColumnIndexOrThrow(_stmt, "isIce")
        val _columnIndexOfPrivateNickname: Int = getColumnIndexOrThrow(_stmt, "privateNickname")
        val _columnIndexOfAnonId: Int = getColumnIndexOrThrow(_stmt, "anonId")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        // Rows are appended in the order the ORDER BY returns them, so the list keeps the
        // displayName sort.
        val _result: MutableList<ContactEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so the loop adds
        // exactly one entity per row.
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpCallsign: String
          _tmpCallsign = _stmt.getText(_columnIndexOfCallsign)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpPublicIdentityKey: String
          _tmpPublicIdentityKey = _stmt.getText(_columnIndexOfPublicIdentityKey)
          val _tmpKeyFingerprint: String
          _tmpKeyFingerprint = _stmt.getText(_columnIndexOfKeyFingerprint)
          val _tmpTrustStatus: String
          _tmpTrustStatus = _stmt.getText(_columnIndexOfTrustStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          val _tmpKeyAlgorithm: String
          _tmpKeyAlgorithm = _stmt.getText(_columnIndexOfKeyAlgorithm)
          val _tmpKeyVersion: Int
          // The stored Long is narrowed to Int. A value written by the adapters above always fits,
          // because it started as an Int.
          _tmpKeyVersion = _stmt.getLong(_columnIndexOfKeyVersion).toInt()
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          // Any non-zero stored value, for example 2, reads as true. If that entity is saved
          // again, the column then holds 1.
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsIce: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsIce).toInt()
          _tmpIsIce = _tmp_1 != 0
          val _tmpPrivateNickname: String
          _tmpPrivateNickname = _stmt.getText(_columnIndexOfPrivateNickname)
          val _tmpAnonId: String
          _tmpAnonId = _stmt.getText(_columnIndexOfAnonId)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          // The constructor arguments are positional, so this order must match ContactEntity's
          // parameters exactly. Swapping two String fields would still compile but put values in
          // the wrong properties.
          _item = ContactEntity(_tmpId,_tmpDeviceId,_tmpCallsign,_tmpDisplayName,_tmpPublicIdentityKey,_tmpKeyFingerprint,_tmpTrustStatus,_tmpCreatedAt,_tmpRemoteUserId,_tmpKeyAlgorithm,_tmpKeyVersion,_tmpLastRemoteSyncAt,_tmpIsFavorite,_tmpIsIce,_tmpPrivateNickname,_tmpAnonId,_tmpUsername)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the contact with this id, or null while none exists. It re-runs on any change to
   * `contacts`, even to other rows, so collectors can receive the same value several times in a
   * row.
   */
  public override fun observe(id: String): Flow<ContactEntity?> {
    // LIMIT 1 stops the query after the first matching row, so at most one entity is built.
    val _sql: String = "SELECT * FROM contacts WHERE id=? LIMIT 1"
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The id must be bound before step() runs the query. With a single placeholder the index
        // stays 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfCallsign: Int = getColumnIndexOrThrow(_stmt, "callsign")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfPublicIdentityKey: Int = getColumnIndexOrThrow(_stmt, "publicIdentityKey")
        val _columnIndexOfKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "keyFingerprint")
        val _columnIndexOfTrustStatus: Int = getColumnIndexOrThrow(_stmt, "trustStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _columnIndexOfKeyAlgorithm: Int = getColumnIndexOrThrow(_stmt, "keyAlgorithm")
        val _columnIndexOfKeyVersion: Int = getColumnIndexOrThrow(_stmt, "keyVersion")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsIce: Int = getColumnIndexOrThrow(_stmt, "isIce")
        val _columnIndexOfPrivateNickname: Int = getColumnIndexOrThrow(_stmt, "privateNickname")
        val _columnIndexOfAnonId: Int = getColumnIndexOrThrow(_stmt, "anonId")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpCallsign: String
          _tmpCallsign = _stmt.getText(_columnIndexOfCallsign)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpPublicIdentityKey: String
          _tmpPublicIdentityKey = _stmt.getText(_columnIndexOfPublicIdentityKey)
          val _tmpKeyFingerprint: String
          _tmpKeyFingerprint = _stmt.getText(_columnIndexOfKeyFingerprint)
          val _tmpTrustStatus: String
          _tmpTrustStatus = _stmt.getText(_columnIndexOfTrustStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          val _tmpKeyAlgorithm: String
          _tmpKeyAlgorithm = _stmt.getText(_columnIndexOfKeyAlgorithm)
          val _tmpKeyVersion: Int
          _tmpKeyVersion = _stmt.getLong(_columnIndexOfKeyVersion).toInt()
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsIce: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsIce).toInt()
          _tmpIsIce = _tmp_1 != 0
          val _tmpPrivateNickname: String
          _tmpPrivateNickname = _stmt.getText(_columnIndexOfPrivateNickname)
          val _tmpAnonId: String
          _tmpAnonId = _stmt.getText(_columnIndexOfAnonId)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          _result = ContactEntity(_tmpId,_tmpDeviceId,_tmpCallsign,_tmpDisplayName,_tmpPublicIdentityKey,_tmpKeyFingerprint,_tmpTrustStatus,_tmpCreatedAt,_tmpRemoteUserId,_tmpKeyAlgorithm,_tmpKeyVersion,_tmpLastRemoteSyncAt,_tmpIsFavorite,_tmpIsIce,_tmpPrivateNickname,_tmpAnonId,_tmpUsername)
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
   * Runs the same query as observe, but only once. The flags (isReadOnly = true, inTransaction =
   * false) take a read-only connection without a transaction, and the result is a snapshot that
   * later writes do not change.
   */
  public override suspend fun `get`(id: String): ContactEntity? {
    val _sql: String = "SELECT * FROM contacts WHERE id=? LIMIT 1"
    // Any exception from the column lookups or the conversion comes out of this suspend call to
    // the caller.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfCallsign: Int = getColumnIndexOrThrow(_stmt, "callsign")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfPublicIdentityKey: Int = getColumnIndexOrThrow(_stmt, "publicIdentityKey")
        val _columnIndexOfKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "keyFingerprint")
        val _columnIndexOfTrustStatus: Int = getColumnIndexOrThrow(_stmt, "trustStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _columnIndexOfKeyAlgorithm: Int = getColumnIndexOrThrow(_stmt, "keyAlgorithm")
        val _columnIndexOfKeyVersion: Int = getColumnIndexOrThrow(_stmt, "keyVersion")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsIce: Int = getColumnIndexOrThrow(_stmt, "isIce")
        val _columnIndexOfPrivateNickname: Int = getColumnIndexOrThrow(_stmt, "privateNickname")
        val _columnIndexOfAnonId: Int = getColumnIndexOrThrow(_stmt, "anonId")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpCallsign: String
          _tmpCallsign = _stmt.getText(_columnIndexOfCallsign)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpPublicIdentityKey: String
          _tmpPublicIdentityKey = _stmt.getText(_columnIndexOfPublicIdentityKey)
          val _tmpKeyFingerprint: String
          _tmpKeyFingerprint = _stmt.getText(_columnIndexOfKeyFingerprint)
          val _tmpTrustStatus: String
          _tmpTrustStatus = _stmt.getText(_columnIndexOfTrustStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          val _tmpKeyAlgorithm: String
          _tmpKeyAlgorithm = _stmt.getText(_columnIndexOfKeyAlgorithm)
          val _tmpKeyVersion: Int
          _tmpKeyVersion = _stmt.getLong(_columnIndexOfKeyVersion).toInt()
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsIce: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsIce).toInt()
          _tmpIsIce = _tmp_1 != 0
          val _tmpPrivateNickname: String
          _tmpPrivateNickname = _stmt.getText(_columnIndexOfPrivateNickname)
          val _tmpAnonId: String
          _tmpAnonId = _stmt.getText(_columnIndexOfAnonId)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          _result = ContactEntity(_tmpId,_tmpDeviceId,_tmpCallsign,_tmpDisplayName,_tmpPublicIdentityKey,_tmpKeyFingerprint,_tmpTrustStatus,_tmpCreatedAt,_tmpRemoteUserId,_tmpKeyAlgorithm,_tmpKeyVersion,_tmpLastRemoteSyncAt,_tmpIsFavorite,_tmpIsIce,_tmpPrivateNickname,_tmpAnonId,_tmpUsername)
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
   * Finds a contact by remoteUserId instead of the local id. SQL's `=` never matches NULL, so
   * contacts with no remoteUserId are never returned, and passing an id that no contact holds
   * yields null.
   */
  public override suspend fun getByRemoteId(remoteId: String): ContactEntity? {
    // There is no ORDER BY, so if several contacts share a remoteUserId, the one returned is
    // whichever row SQLite reads first.
    val _sql: String = "SELECT * FROM contacts WHERE remoteUserId=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, remoteId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfCallsign: Int = getColumnIndexOrThrow(_stmt, "callsign")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfPublicIdentityKey: Int = getColumnIndexOrThrow(_stmt, "publicIdentityKey")
        val _columnIndexOfKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "keyFingerprint")
        val _columnIndexOfTrustStatus: Int = getColumnIndexOrThrow(_stmt, "trustStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _columnIndexOfKeyAlgorithm: Int = getColumnIndexOrThrow(_stmt, "keyAlgorithm")
        val _columnIndexOfKeyVersion: Int = getColumnIndexOrThrow(_stmt, "keyVersion")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsIce: Int = getColumnIndexOrThrow(_stmt, "isIce")
        val _columnIndexOfPrivateNickname: Int = getColumnIndexOrThrow(_stmt, "privateNickname")
        val _columnIndexOfAnonId: Int = getColumnIndexOrThrow(_stmt, "anonId")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        // This row-to-entity conversion is repeated in all five readers, so a change to one copy
        // must be made in the other four.
        val _result: ContactEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpCallsign: String
          _tmpCallsign = _stmt.getText(_columnIndexOfCallsign)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpPublicIdentityKey: String
          _tmpPublicIdentityKey = _stmt.getText(_columnIndexOfPublicIdentityKey)
          val _tmpKeyFingerprint: String
          _tmpKeyFingerprint = _stmt.getText(_columnIndexOfKeyFingerprint)
          val _tmpTrustStatus: String
          _tmpTrustStatus = _stmt.getText(_columnIndexOfTrustStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          val _tmpKeyAlgorithm: String
          _tmpKeyAlgorithm = _stmt.getText(_columnIndexOfKeyAlgorithm)
          val _tmpKeyVersion: Int
          _tmpKeyVersion = _stmt.getLong(_columnIndexOfKeyVersion).toInt()
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsIce: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsIce).toInt()
          _tmpIsIce = _tmp_1 != 0
          val _tmpPrivateNickname: String
          _tmpPrivateNickname = _stmt.getText(_columnIndexOfPrivateNickname)
          val _tmpAnonId: String
          _tmpAnonId = _stmt.getText(_columnIndexOfAnonId)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          _result = ContactEntity(_tmpId,_tmpDeviceId,_tmpCallsign,_tmpDisplayName,_tmpPublicIdentityKey,_tmpKeyFingerprint,_tmpTrustStatus,_tmpCreatedAt,_tmpRemoteUserId,_tmpKeyAlgorithm,_tmpKeyVersion,_tmpLastRemoteSyncAt,_tmpIsFavorite,_tmpIsIce,_tmpPrivateNickname,_tmpAnonId,_tmpUsername)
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
   * Works like observeAll, but only keeps contacts whose stored trustStatus equals the literal
   * 'Trusted'. The upsert adapter writes entity.trustStatus as it stands, so the value must be
   * spelled exactly this way to appear here.
   */
  public override fun observeTrusted(): Flow<List<ContactEntity>> {
    // The text comparison uses SQLite's default binary collation unless the column declares
    // another one. Under the default, 'trusted' or 'TRUSTED' is left out.
    val _sql: String = "SELECT * FROM contacts WHERE trustStatus='Trusted' ORDER BY displayName"
    // This watches the whole table, so it also re-emits when a change touches only untrusted
    // contacts, and it can repeat an unchanged list.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfCallsign: Int = getColumnIndexOrThrow(_stmt, "callsign")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfPublicIdentityKey: Int = getColumnIndexOrThrow(_stmt, "publicIdentityKey")
        val _columnIndexOfKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "keyFingerprint")
        val _columnIndexOfTrustStatus: Int = getColumnIndexOrThrow(_stmt, "trustStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _columnIndexOfKeyAlgorithm: Int = getColumnIndexOrThrow(_stmt, "keyAlgorithm")
        val _columnIndexOfKeyVersion: Int = getColumnIndexOrThrow(_stmt, "keyVersion")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsIce: Int = getColumnIndexOrThrow(_stmt, "isIce")
        val _columnIndexOfPrivateNickname: Int = getColumnIndexOrThrow(_stmt, "privateNickname")
        val _columnIndexOfAnonId: Int = getColumnIndexOrThrow(_stmt, "anonId")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _result: MutableList<ContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpCallsign: String
          _tmpCallsign = _stmt.getText(_columnIndexOfCallsign)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpPublicIdentityKey: String
          _tmpPublicIdentityKey = _stmt.getText(_columnIndexOfPublicIdentityKey)
          val _tmpKeyFingerprint: String
          _tmpKeyFingerprint = _stmt.getText(_columnIndexOfKeyFingerprint)
          val _tmpTrustStatus: String
          _tmpTrustStatus = _stmt.getText(_columnIndexOfTrustStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          val _tmpKeyAlgorithm: String
          _tmpKeyAlgorithm = _stmt.getText(_columnIndexOfKeyAlgorithm)
          val _tmpKeyVersion: Int
          _tmpKeyVersion = _stmt.getLong(_columnIndexOfKeyVersion).toInt()
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsIce: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsIce).toInt()
          _tmpIsIce = _tmp_1 != 0
          val _tmpPrivateNickname: String
          _tmpPrivateNickname = _stmt.getText(_columnIndexOfPrivateNickname)
          val _tmpAnonId: String
          _tmpAnonId = _stmt.getText(_columnIndexOfAnonId)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          _item = ContactEntity(_tmpId,_tmpDeviceId,_tmpCallsign,_tmpDisplayName,_tmpPublicIdentityKey,_tmpKeyFingerprint,_tmpTrustStatus,_tmpCreatedAt,_tmpRemoteUserId,_tmpKeyAlgorithm,_tmpKeyVersion,_tmpLastRemoteSyncAt,_tmpIsFavorite,_tmpIsIce,_tmpPrivateNickname,_tmpAnonId,_tmpUsername)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every field maps straight to a TEXT or INTEGER column through the binds and reads above, so
     * no converter classes are needed and the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
