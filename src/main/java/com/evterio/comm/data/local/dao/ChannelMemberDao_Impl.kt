/*
 * Implements ChannelMemberDao directly on SQLite statements through Room's runtime helpers. The
 * constructor builds one upsert adapter that tries an INSERT and, on a conflict, falls back to an
 * UPDATE keyed on the channelId and contactId pair; upsertAll hands the whole list to it. Each
 * read prepares a statement, binds the channel id, steps through the rows and closes the statement
 * in a finally block. observe wraps that read in a Flow tied to the channel_members table, so any
 * write to the table re-runs the query.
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
import com.evterio.comm.data.local.entity.ChannelMemberEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class ChannelMemberDao_Impl(
  __db: RoomDatabase,
) : ChannelMemberDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfChannelMemberEntity: EntityUpsertAdapter<ChannelMemberEntity>
  /**
   * Both adapter queries bind channelId, contactId, joinedAt and remoteUserId in that order at
   * positions 1 to 4; the update binds the key pair again at 5 and 6 for its WHERE clause.
   */
  init {
    this.__db = __db
    this.__upsertAdapterOfChannelMemberEntity = EntityUpsertAdapter<ChannelMemberEntity>(object : EntityInsertAdapter<ChannelMemberEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `channel_members` (`channelId`,`contactId`,`joinedAt`,`remoteUserId`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChannelMemberEntity) {
        statement.bindText(1, entity.channelId)
        statement.bindText(2, entity.contactId)
        statement.bindLong(3, entity.joinedAt)
        // A null remoteUserId is bound as SQL NULL, because bindText takes a non-null String.
        val _tmpRemoteUserId: String? = entity.remoteUserId
        if (_tmpRemoteUserId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpRemoteUserId)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<ChannelMemberEntity>() {
      // Rewrites all four columns of the row whose channelId and contactId match, so the key pair
      // picks the row being replaced.
      protected override fun createQuery(): String = "UPDATE `channel_members` SET `channelId` = ?,`contactId` = ?,`joinedAt` = ?,`remoteUserId` = ? WHERE `channelId` = ? AND `contactId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ChannelMemberEntity) {
        statement.bindText(1, entity.channelId)
        statement.bindText(2, entity.contactId)
        statement.bindLong(3, entity.joinedAt)
        val _tmpRemoteUserId: String? = entity.remoteUserId
        if (_tmpRemoteUserId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpRemoteUserId)
        }
        statement.bindText(5, entity.channelId)
        statement.bindText(6, entity.contactId)
      }
    })
  }

  /**
   * The flags ask for a writable connection inside a transaction, so an exception on any item
   * rolls back the whole list.
   */
  public override suspend fun upsertAll(items: List<ChannelMemberEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfChannelMemberEntity.upsert(_connection, items)
  }

  public override fun observe(channelId: String): Flow<List<ChannelMemberEntity>> {
    val _sql: String = "SELECT * FROM channel_members WHERE channelId=?"
    // The table array is what the Flow watches: any change to channel_members re-runs this block
    // and emits a fresh list, even if this channel's rows did not change.
    return createFlow(__db, false, arrayOf("channel_members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters are 1-based in SQLiteStatement, while the columns read later are 0-based.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, channelId)
        // Column positions are looked up by name once, before the loop; a missing column throws
        // instead of reading the wrong field.
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _result: MutableList<ChannelMemberEntity> = mutableListOf()
        // step returns false after the last row, so a channel with no members yields an empty
        // list, not null.
        while (_stmt.step()) {
          val _item: ChannelMemberEntity
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpContactId: String
          _tmpContactId = _stmt.getText(_columnIndexOfContactId)
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          _item = ChannelMemberEntity(_tmpChannelId,_tmpContactId,_tmpJoinedAt,_tmpRemoteUserId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun ids(channelId: String): List<String> {
    val _sql: String = "SELECT contactId FROM channel_members WHERE channelId=?"
    // Uses a read-only connection with no transaction, since the query writes nothing.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, channelId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The SELECT names only contactId, so it is column 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rows(channelId: String): List<ChannelMemberEntity> {
    val _sql: String = "SELECT * FROM channel_members WHERE channelId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, channelId)
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfContactId: Int = getColumnIndexOrThrow(_stmt, "contactId")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfRemoteUserId: Int = getColumnIndexOrThrow(_stmt, "remoteUserId")
        val _result: MutableList<ChannelMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChannelMemberEntity
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpContactId: String
          _tmpContactId = _stmt.getText(_columnIndexOfContactId)
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpRemoteUserId: String?
          if (_stmt.isNull(_columnIndexOfRemoteUserId)) {
            _tmpRemoteUserId = null
          } else {
            _tmpRemoteUserId = _stmt.getText(_columnIndexOfRemoteUserId)
          }
          _item = ChannelMemberEntity(_tmpChannelId,_tmpContactId,_tmpJoinedAt,_tmpRemoteUserId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForChannel(channelId: String) {
    val _sql: String = "DELETE FROM channel_members WHERE channelId=?"
    // A channel with no members deletes nothing and does not fail.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, channelId)
        // A single step runs the DELETE; there are no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because the String, Long and nullable String columns need no type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
