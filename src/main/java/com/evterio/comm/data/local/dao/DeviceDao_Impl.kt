/*
 * Implements DeviceDao over SQLite statements through Room's runtime helpers. upsertAll passes the
 * list to an adapter that inserts each device and, on a conflict, updates the row with the same
 * id. observeAll reads every column into DeviceEntity inside a Flow that watches the devices
 * table, closing its statement in a finally block. The Boolean fields trusted and online are
 * stored as the integers 0 or 1 and converted in both directions.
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
import com.evterio.comm.data.local.entity.DeviceEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class DeviceDao_Impl(
  __db: RoomDatabase,
) : DeviceDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfDeviceEntity: EntityUpsertAdapter<DeviceEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfDeviceEntity = EntityUpsertAdapter<DeviceEntity>(object : EntityInsertAdapter<DeviceEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `devices` (`id`,`name`,`trusted`,`online`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DeviceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // SQLite has no boolean type, so true binds as 1 and false as 0.
        val _tmp: Int = if (entity.trusted) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmp_1: Int = if (entity.online) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<DeviceEntity>() {
      // Rewrites every column of the row whose id matches the entity's id, which is bound again at
      // position 5.
      protected override fun createQuery(): String = "UPDATE `devices` SET `id` = ?,`name` = ?,`trusted` = ?,`online` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DeviceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmp: Int = if (entity.trusted) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmp_1: Int = if (entity.online) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        statement.bindText(5, entity.id)
      }
    })
  }

  /**
   * Runs in a write transaction, so a failure partway through leaves none of the list stored.
   */
  public override suspend fun upsertAll(items: List<DeviceEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDeviceEntity.upsert(_connection, items)
  }

  public override fun observeAll(): Flow<List<DeviceEntity>> {
    val _sql: String = "SELECT * FROM devices"
    // Watches only devices; every write there re-runs the full SELECT and emits a new list.
    return createFlow(__db, false, arrayOf("devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfTrusted: Int = getColumnIndexOrThrow(_stmt, "trusted")
        val _columnIndexOfOnline: Int = getColumnIndexOrThrow(_stmt, "online")
        val _result: MutableList<DeviceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeviceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpTrusted: Boolean
          val _tmp: Int
          // Any nonzero stored value reads back as true: 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfTrusted).toInt()
          _tmpTrusted = _tmp != 0
          val _tmpOnline: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfOnline).toInt()
          _tmpOnline = _tmp_1 != 0
          _item = DeviceEntity(_tmpId,_tmpName,_tmpTrusted,_tmpOnline)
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
     * Empty, since the String and Boolean columns need no converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
