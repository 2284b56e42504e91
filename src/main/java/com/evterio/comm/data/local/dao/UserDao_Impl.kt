/*
 * Implements UserDao on Room, with both methods running against the RoomDatabase held in __db.
 * upsertAll hands the list to an upsert adapter made of two parts: the insert statement is tried
 * first, and when a row with that id already exists, the update statement rewrites it instead.
 * observeAll reads every user sorted by name and turns each row into a UserEntity.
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

import com.evterio.comm.data.local.entity.UserEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class UserDao_Impl(
  __db: RoomDatabase,
) : UserDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfUserEntity: EntityUpsertAdapter<UserEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfUserEntity = EntityUpsertAdapter<UserEntity>(object : EntityInsertAdapter<UserEntity>() {
      // The three placeholders are bound by position in the order the column list gives them: id,
      // name, then inRangeId.
      protected override fun createQuery(): String = "INSERT INTO `users` (`id`,`name`,`inRangeId`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.inRangeId)
      }
    }, object : EntityDeleteOrUpdateAdapter<UserEntity>() {
      // Matches by id. Position 4 repeats the id for the WHERE clause.
      protected override fun createQuery(): String = "UPDATE `users` SET `id` = ?,`name` = ?,`inRangeId` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: UserEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.inRangeId)
        statement.bindText(4, entity.id)
      }
    })
  }

  /**
   * The flags ask for a writable connection inside a transaction, so the whole list is written as
   * one unit.
   */
  public override suspend fun upsertAll(items: List<UserEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfUserEntity.upsert(_connection, items)
  }

  public override fun observeAll(): Flow<List<UserEntity>> {
    // users has no displayName column. The user's display name is stored in name, so the
    // interface's ORDER BY displayName sorts on name here.
    val _sql: String = "SELECT * FROM users ORDER BY name"
    // The query re-runs whenever the users table is invalidated.
    return createFlow(__db, false, arrayOf("users")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once, before the loop, so the column order of SELECT *
        // does not matter. A missing column throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfInRangeId: Int = getColumnIndexOrThrow(_stmt, "inRangeId")
        val _result: MutableList<UserEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpInRangeId: String
          _tmpInRangeId = _stmt.getText(_columnIndexOfInRangeId)
          // Arguments follow UserEntity's constructor order: id, name, inRangeId.
          _item = UserEntity(_tmpId,_tmpName,_tmpInRangeId)
          _result.add(_item)
        }
        // An empty table gives an empty list, not null.
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters: every column maps directly to String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
