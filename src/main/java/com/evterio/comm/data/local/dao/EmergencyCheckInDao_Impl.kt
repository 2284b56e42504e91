/*
 * Stores emergency check-ins and exposes them as a live list, newest first. The constructor builds
 * one insert adapter that binds an entity's four fields to the prepared INSERT. insert runs that
 * adapter inside a write transaction. observeAll returns a Flow that re-runs its SELECT whenever
 * the emergency_check_ins table changes.
 */
package com.evterio.comm.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.evterio.comm.data.local.entity.EmergencyCheckInEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class EmergencyCheckInDao_Impl(
  __db: RoomDatabase,
) : EmergencyCheckInDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfEmergencyCheckInEntity: EntityInsertAdapter<EmergencyCheckInEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfEmergencyCheckInEntity = object : EntityInsertAdapter<EmergencyCheckInEntity>() {
      // INSERT OR IGNORE skips a row whose id already exists, so an existing check-in
      // is never silently replaced.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `emergency_check_ins` (`id`,`category`,`detail`,`timestamp`) VALUES (?,?,?,?)"

      // Placeholders are 1-based and follow the column order of the INSERT above, so reordering
      // either side without the other stores values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: EmergencyCheckInEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.category)
        statement.bindText(3, entity.detail)
        statement.bindLong(4, entity.timestamp)
      }
    }
  }

  /**
   * Runs as a writing, transactional call (the false and true arguments), so the insert is
   * committed before the suspend call resumes.
   */
  public override suspend fun insert(item: EmergencyCheckInEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEmergencyCheckInEntity.insert(_connection, item)
  }

  public override fun observeAll(): Flow<List<EmergencyCheckInEntity>> {
    val _sql: String = "SELECT * FROM emergency_check_ins ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("emergency_check_ins")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name on each run of the query, and a column missing
        // from the result makes the lookup throw instead of reading a wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<EmergencyCheckInEntity> = mutableListOf()
        // Each step yields one row, so an empty table gives an empty list rather than null.
        while (_stmt.step()) {
          val _item: EmergencyCheckInEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = EmergencyCheckInEntity(_tmpId,_tmpCategory,_tmpDetail,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
