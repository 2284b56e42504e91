/*
 * Persists and reads back the single local identity record. The constructor builds one upsert
 * adapter from an INSERT and an UPDATE that bind the same fourteen columns in the same order, and
 * upsert runs it in a write transaction. observe and get share one row-to-entity mapping. observe
 * wraps it in a Flow that re-runs on every change to local_identity, while get runs it once,
 * read-only. Both return null when no row has id 1. clear empties the table, which makes observe
 * emit null next.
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

import com.evterio.comm.data.local.entity.LocalIdentityEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class LocalIdentityDao_Impl(
  __db: RoomDatabase,
) : LocalIdentityDao {
  /**
   * The database through which every operation gets its connection; createFlow also uses it so the
   * Flow is told when local_identity changes.
   */
  private val __db: RoomDatabase

  /**
   * Holds both statements: the insert is tried first, and the update is used only when the insert
   * hits a primary-key or unique conflict, so an existing row is overwritten in place rather than
   * deleted and re-inserted.
   */
  private val __upsertAdapterOfLocalIdentityEntity: EntityUpsertAdapter<LocalIdentityEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfLocalIdentityEntity = EntityUpsertAdapter<LocalIdentityEntity>(object : EntityInsertAdapter<LocalIdentityEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `local_identity` (`id`,`userId`,`deviceId`,`callsign`,`displayName`,`deviceName`,`installedAt`,`publicIdentityKey`,`keyFingerprint`,`remoteUserId`,`remoteDeviceRegistered`,`remoteProfileSynced`,`remoteCallsign`,`lastRemoteSyncAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 14 follow the column list of the INSERT; a new column must be added to the
      // query, this binder and the UPDATE binder together, or values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: LocalIdentityEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.userId)
        statement.bindText(3, entity.deviceId)
        statement.bindText(4, entity.callsign)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.deviceName)
        statement.bindLong(7, entity.installedAt)
        statement.bindText(8, entity.publicIdentityKey)
        statement.bindText(9, entity.keyFingerprint)
        // Nullable fields bind SQL NULL explicitly, since bindText and bindLong take non-null
        // values; the reads below turn NULL back into Kotlin null.
        val _tmpRemoteUserId: String? = entity.remoteUserId
        if (_tmpRemoteUserId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpRemoteUserId)
        }
        // Booleans are stored as integers: true binds 1 and false binds 0.
        val _tmp: Int = if (entity.remoteDeviceRegistered) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmp_1: Int = if (entity.remoteProfileSynced) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        val _tmpRemoteCallsign: String? = entity.remoteCallsign
        if (_tmpRemoteCallsign == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpRemoteCallsign)
        }
        val _tmpLastRemoteSyncAt: Long? = entity.lastRemoteSyncAt
        if (_tmpLastRemoteSyncAt == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpLastRemoteSyncAt)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<LocalIdentityEntity>() {
      // The UPDATE has fifteen placeholders: fourteen for the new values and one for the WHERE
      // key.
      protected override fun createQuery(): String = "UPDATE `local_identity` SET `id` = ?,`userId` = ?,`deviceId` = ?,`callsign` = ?,`displayName` = ?,`deviceName` = ?,`installedAt` = ?,`publicIdentityKey` = ?,`keyFingerprint` = ?,`remoteUserId` = ?,`remoteDeviceRegistered` = ?,`remoteProfileSynced` = ?,`remoteCallsign` = ?,`lastRemoteSyncAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LocalIdentityEntity) {
        // This binder repeats the insert binder value for value; the two must be kept in step,
        // since the upsert uses one or the other depending on whether the row already exists.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.userId)
        statement.bindText(3, entity.deviceId)
        statement.bindText(4, entity.callsign)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.deviceName)
        statement.bindLong(7, entity.installedAt)
        statement.bindText(8, entity.publicIdentityKey)
        statement.bindText(9, entity.keyFingerprint)
        val _tmpRemoteUserId: String? = entity.remoteUserId
        if (_tmpRemoteUserId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpRemoteUserId)
        }
        val _tmp: Int = if (entity.remoteDeviceRegistered) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmp_1: Int = if (entity.remoteProfileSynced) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        val _tmpRemoteCallsign: String? = entity.remoteCallsign
        if (_tmpRemoteCallsign == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpRemoteCallsign)
        }
        val _tmpLastRemoteSyncAt: Long? = entity.lastRemoteSyncAt
        if (_tmpLastRemoteSyncAt == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpLastRemoteSyncAt)
        }
        // The WHERE key is the entity's own id, the same value bound at position 1, so the update
        // rewrites the row it matched and never moves it to another id.
        statement.bindLong(15, entity.id.toLong())
      }
    })
  }

  /**
   * Runs as a writing, transactional call; the row is keyed by the entity's id, so a row upserted
   * with an id other than 1 is stored but never returned by observe or get.
   */
  public override suspend fun upsert(item: LocalIdentityEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfLocalIdentityEntity.upsert(_connection, item)
  }

  public override fun observe(): Flow<LocalIdentityEntity?> {
    val _sql: String = "SELECT * FROM local_identity WHERE id=1"
    // Listens on local_identity only, so the query re-runs after any write to that table,
    // whichever row the write touched.
    return createFlow(__db, false, arrayOf("local_identity")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name on each run; a column absent from the result throws here
        // rather than being read from a shifted position.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfCallsign: Int = getColumnIndexOrThrow(_stmt, "callsign")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
        val _columnIndexOfInstalledAt: Int = getColumnIndexOrThrow(_stmt, "installedAt")
        val _columnIndexOfPublicIdentityKey: Int = getColumnIndexOrThrow(_stmt, "publicIdentityKey")
        val _columnIndexOfKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "keyFingerprint")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _columnIndexOfRemoteDeviceRegistered: Int = getColumnIndexOrThrow(_stmt, "remoteDeviceRegistered")
        val _columnIndexOfRemoteProfileSynced: Int = getColumnIndexOrThrow(_stmt, "remoteProfileSynced")
        val _columnIndexOfRemoteCallsign: Int = getColumnIndexOrThrow(_stmt, "remoteCallsign")
        val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
        val _result: LocalIdentityEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // The id column is read as a Long and narrowed to Int to match the entity's field.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpCallsign: String
          _tmpCallsign = _stmt.getText(_columnIndexOfCallsign)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDeviceName: String
          _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
          val _tmpInstalledAt: Long
          _tmpInstalledAt = _stmt.getLong(_columnIndexOfInstalledAt)
          val _tmpPublicIdentityKey: String
          _tmpPublicIdentityKey = _stmt.getText(_columnIndexOfPublicIdentityKey)
          val _tmpKeyFingerprint: String
          _tmpKeyFingerprint = _stmt.getText(_columnIndexOfKeyFingerprint)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          val _tmpRemoteDeviceRegistered: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRemoteDeviceRegistered).toInt()
          // Any non-zero stored value reads as true: 1 gives true, 0 gives false, and a stray 2
          // would also give true.
          _tmpRemoteDeviceRegistered = _tmp != 0
          val _tmpRemoteProfileSynced: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRemoteProfileSynced).toInt()
          _tmpRemoteProfileSynced = _tmp_1 != 0
          val _tmpRemoteCallsign: String?
          if (_stmt.isNull(_columnIndexOfRemoteCallsign)) {
            _tmpRemoteCallsign = null
          } else {
            _tmpRemoteCallsign = _stmt.getText(_columnIndexOfRemoteCallsign)
          }
          val _tmpLastRemoteSyncAt: Long?
          if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
            _tmpLastRemoteSyncAt = null
          } else {
            _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
          }
          // Arguments are passed by position in constructor order, so a reordered entity
          // constructor would silently swap values of the same type, such as userId and deviceId.
          _result = LocalIdentityEntity(_tmpId,_tmpUserId,_tmpDeviceId,_tmpCallsign,_tmpDisplayName,_tmpDeviceName,_tmpInstalledAt,_tmpPublicIdentityKey,_tmpKeyFingerprint,_tmpRemoteUserId,_tmpRemoteDeviceRegistered,_tmpRemoteProfileSynced,_tmpRemoteCallsign,_tmpLastRemoteSyncAt)
        } else {
          // No matching row, for example before the first upsert or after clear, yields null
          // rather than an exception.
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally so that a throw from a column lookup or a read does
        // not leave it open.
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as observe, but taken once: the true and false arguments make it a
   * read-only call outside a transaction.
   */
  public override suspend fun get(): LocalIdentityEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM local_identity WHERE id=1"
    // A fresh statement is prepared on each call and closed below, so nothing is kept between
    // calls.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
      val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
      val _columnIndexOfCallsign: Int = getColumnIndexOrThrow(_stmt, "callsign")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
      val _columnIndexOfInstalledAt: Int = getColumnIndexOrThrow(_stmt, "installedAt")
      val _columnIndexOfPublicIdentityKey: Int = getColumnIndexOrThrow(_stmt, "publicIdentityKey")
      val _columnIndexOfKeyFingerprint: Int = getColumnIndexOrThrow(_stmt, "keyFingerprint")
      val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
      val _columnIndexOfRemoteDeviceRegistered: Int = getColumnIndexOrThrow(_stmt, "remoteDeviceRegistered")
      val _columnIndexOfRemoteProfileSynced: Int = getColumnIndexOrThrow(_stmt, "remoteProfileSynced")
      val _columnIndexOfRemoteCallsign: Int = getColumnIndexOrThrow(_stmt, "remoteCallsign")
      val _columnIndexOfLastRemoteSyncAt: Int = getColumnIndexOrThrow(_stmt, "lastRemoteSyncAt")
      val _result: LocalIdentityEntity?
      if (_stmt.step()) {
        val _tmpId: Int
        _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
        val _tmpUserId: String
        _tmpUserId = _stmt.getText(_columnIndexOfUserId)
        val _tmpDeviceId: String
        _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
        val _tmpCallsign: String
        _tmpCallsign = _stmt.getText(_columnIndexOfCallsign)
        val _tmpDisplayName: String
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        val _tmpDeviceName: String
        _tmpDeviceName = _stmt.getText(_columnIndexOfDeviceName)
        val _tmpInstalledAt: Long
        _tmpInstalledAt = _stmt.getLong(_columnIndexOfInstalledAt)
        val _tmpPublicIdentityKey: String
        _tmpPublicIdentityKey = _stmt.getText(_columnIndexOfPublicIdentityKey)
        val _tmpKeyFingerprint: String
        _tmpKeyFingerprint = _stmt.getText(_columnIndexOfKeyFingerprint)
        val _tmpRemoteUserId: String?
        if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
          _tmpRemoteUserId = null
        } else {
          _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
        }
        val _tmpRemoteDeviceRegistered: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRemoteDeviceRegistered).toInt()
        _tmpRemoteDeviceRegistered = _tmp != 0
        val _tmpRemoteProfileSynced: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfRemoteProfileSynced).toInt()
        _tmpRemoteProfileSynced = _tmp_1 != 0
        val _tmpRemoteCallsign: String?
        if (_stmt.isNull(_columnIndexOfRemoteCallsign)) {
          _tmpRemoteCallsign = null
        } else {
          _tmpRemoteCallsign = _stmt.getText(_columnIndexOfRemoteCallsign)
        }
        val _tmpLastRemoteSyncAt: Long?
        if (_stmt.isNull(_columnIndexOfLastRemoteSyncAt)) {
          _tmpLastRemoteSyncAt = null
        } else {
          _tmpLastRemoteSyncAt = _stmt.getLong(_columnIndexOfLastRemoteSyncAt)
        }
        _result = LocalIdentityEntity(_tmpId,_tmpUserId,_tmpDeviceId,_tmpCallsign,_tmpDisplayName,_tmpDeviceName,_tmpInstalledAt,_tmpPublicIdentityKey,_tmpKeyFingerprint,_tmpRemoteUserId,_tmpRemoteDeviceRegistered,_tmpRemoteProfileSynced,_tmpRemoteCallsign,_tmpLastRemoteSyncAt)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every row, not only id 1, inside a write transaction; an active observe Flow then
   * emits null.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM local_identity"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // One step executes the DELETE; it returns no rows, so the step result is ignored.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Reports that this DAO needs no type converters, since every field maps directly to text,
     * integer or null.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
