/*
 * Supplies the concrete Room database behind InRangeDatabase: it creates, drops and checks the
 * schema of twelve tables at schema version 9, and it hands out one DAO per table family. Room
 * calls createOpenDelegate when it opens the file. On a fresh file the delegate's createAllTables
 * builds every table. On later opens onValidateSchema compares each live table with the layout it
 * expects, and onOpen starts the invalidation tracker that createInvalidationTracker sets up over
 * the same table names. The list of table names appears in createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables, and the five lists must agree.
 * Each DAO accessor builds its implementation on its first call and returns that same instance
 * from then on.
 */
package com.evterio.comm.data.local.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ChannelDao_Impl
import com.evterio.comm.data.local.dao.ChannelMemberDao
import com.evterio.comm.data.local.dao.ChannelMemberDao_Impl
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.ContactDao_Impl
import com.evterio.comm.data.local.dao.DeviceDao
import com.evterio.comm.data.local.dao.DeviceDao_Impl
import com.evterio.comm.data.local.dao.EmergencyCheckInDao
import com.evterio.comm.data.local.dao.EmergencyCheckInDao_Impl
import com.evterio.comm.data.local.dao.LocalIdentityDao
import com.evterio.comm.data.local.dao.LocalIdentityDao_Impl
import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageAttachmentDao_Impl
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.MessageDao_Impl
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.dao.OutboxMessageDao_Impl
import com.evterio.comm.data.local.dao.PairingRequestDao
import com.evterio.comm.data.local.dao.PairingRequestDao_Impl
import com.evterio.comm.data.local.dao.TrustedDeviceDao
import com.evterio.comm.data.local.dao.TrustedDeviceDao_Impl
import com.evterio.comm.data.local.dao.UserDao
import com.evterio.comm.data.local.dao.UserDao_Impl

import kotlin.reflect.KClass

/**
 * Unchecked-cast and deprecation warnings are suppressed for the whole class, so a deprecated Room
 * call added anywhere in the body raises no warning.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class InRangeDatabase_Impl : InRangeDatabase() {
  /**
   * Every DAO field follows this pattern: a Kotlin lazy whose block passes this database to the
   * implementation's constructor. The default lazy mode is synchronized, so concurrent first calls
   * still yield one shared instance, and no DAO is built until it is first requested.
   */
  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  private val _deviceDao: Lazy<DeviceDao> = lazy {
    DeviceDao_Impl(this)
  }

  private val _channelDao: Lazy<ChannelDao> = lazy {
    ChannelDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  /**
   * The backing field is named after OutboxMessageDao, but the accessor that reads it further down
   * is outboxDao(), so searching by the accessor name alone will not find this field.
   */
  private val _outboxMessageDao: Lazy<OutboxMessageDao> = lazy {
    OutboxMessageDao_Impl(this)
  }

  /**
   * Backs emergencyDao(). As with the outbox field, the field name and the accessor name differ.
   */
  private val _emergencyCheckInDao: Lazy<EmergencyCheckInDao> = lazy {
    EmergencyCheckInDao_Impl(this)
  }

  private val _channelMemberDao: Lazy<ChannelMemberDao> = lazy {
    ChannelMemberDao_Impl(this)
  }

  private val _localIdentityDao: Lazy<LocalIdentityDao> = lazy {
    LocalIdentityDao_Impl(this)
  }

  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  private val _trustedDeviceDao: Lazy<TrustedDeviceDao> = lazy {
    TrustedDeviceDao_Impl(this)
  }

  private val _pairingRequestDao: Lazy<PairingRequestDao> = lazy {
    PairingRequestDao_Impl(this)
  }

  /**
   * Backs attachmentDao(). This is the only DAO whose table carries secondary indexes, which are
   * declared in createAllTables and repeated in the validation step.
   */
  private val _messageAttachmentDao: Lazy<MessageAttachmentDao> = lazy {
    MessageAttachmentDao_Impl(this)
  }

  /**
   * Returns a new delegate object on each call. Room uses it to create, drop, migrate and validate
   * the schema of the file it opens.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The number 9 is the schema version that Room compares with the version stored in the file to
    // decide whether migrations must run. The first string must equal the value that
    // createAllTables writes into room_master_table, because Room compares the two when it reopens
    // an existing file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9,
        "03f18e05cc6e28eba55e77d432377d11", "0eb51b00be12132f9a6f88255c34078d") {
      // Runs against a brand-new file. It creates all twelve tables, then the two attachment
      // indexes, then the master table that records the schema's identity string.
      public override fun createAllTables(connection: SQLiteConnection) {
        // IF NOT EXISTS turns each statement into a no-op when the table is already present, so
        // running this again does not throw. Column names, types, NOT NULL flags and primary keys
        // here must match the TableInfo entries in onValidateSchema exactly, or the next open
        // fails validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `inRangeId` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // SQLite has no boolean column type, so flag-like columns such as trusted and online are
        // stored as INTEGER and are checked as INTEGER in validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `devices` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `trusted` INTEGER NOT NULL, `online` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The last three columns carry no NOT NULL, so rows may leave them empty. In validation
        // they appear with notNull set to false, and changing either side alone breaks the
        // comparison.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channels` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `secret` INTEGER NOT NULL, `unread` INTEGER NOT NULL, `type` TEXT NOT NULL, `description` TEXT NOT NULL, `ownerId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `pendingSync` INTEGER NOT NULL, `remoteConversationId` TEXT, `remoteContactId` TEXT, `lastRemoteSyncAt` INTEGER, PRIMARY KEY(`id`))")
        // The primary key spans two columns. A row is unique per pair of channelId and contactId,
        // so inserting the same pair twice conflicts, while one contact may appear in many
        // channels.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `channel_members` (`channelId` TEXT NOT NULL, `contactId` TEXT NOT NULL, `joinedAt` INTEGER NOT NULL, `remoteUserId` TEXT, PRIMARY KEY(`channelId`, `contactId`))")
        // encryptedBody is a BLOB that must not be null. Among the other columns, only replyToId,
        // remoteMessageId, deliveredAt, readAt, safeErrorCode, expiresAt and editedAt may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `channelId` TEXT NOT NULL, `sender` TEXT NOT NULL, `encryptedBody` BLOB NOT NULL, `timestamp` INTEGER NOT NULL, `outgoing` INTEGER NOT NULL, `status` TEXT NOT NULL, `destructTimer` TEXT NOT NULL, `replyToId` TEXT, `remoteMessageId` TEXT, `deliveredAt` INTEGER, `readAt` INTEGER, `safeErrorCode` TEXT, `encryptionVersion` INTEGER NOT NULL, `expiresAt` INTEGER, `editedAt` INTEGER, `editRevision` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox_messages` (`id` TEXT NOT NULL, `messageId` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `lastErrorCode` TEXT, `nextAttemptAt` INTEGER NOT NULL, `permanentFailure` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `emergency_check_ins` (`id` TEXT NOT NULL, `category` TEXT NOT NULL, `detail` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The id is an INTEGER PRIMARY KEY without AUTOINCREMENT, which in SQLite makes it an
        // alias of the rowid. Validation therefore expects INTEGER here, unlike the TEXT ids of
        // every other table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_identity` (`id` INTEGER NOT NULL, `userId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `callsign` TEXT NOT NULL, `displayName` TEXT NOT NULL, `deviceName` TEXT NOT NULL, `installedAt` INTEGER NOT NULL, `publicIdentityKey` TEXT NOT NULL, `keyFingerprint` TEXT NOT NULL, `remoteUserId` TEXT, `remoteDeviceRegistered` INTEGER NOT NULL, `remoteProfileSynced` INTEGER NOT NULL, `remoteCallsign` TEXT, `lastRemoteSyncAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `callsign` TEXT NOT NULL, `displayName` TEXT NOT NULL, `publicIdentityKey` TEXT NOT NULL, `keyFingerprint` TEXT NOT NULL, `trustStatus` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `remoteUserId` TEXT, `keyAlgorithm` TEXT NOT NULL, `keyVersion` INTEGER NOT NULL, `lastRemoteSyncAt` INTEGER, `isFavorite` INTEGER NOT NULL, `isIce` INTEGER NOT NULL, `privateNickname` TEXT NOT NULL, `anonId` TEXT NOT NULL, `username` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trusted_devices` (`id` TEXT NOT NULL, `ownerId` TEXT NOT NULL, `name` TEXT NOT NULL, `publicKey` TEXT NOT NULL, `trustStatus` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `keyFingerprint` TEXT NOT NULL, `keyVersion` INTEGER NOT NULL, `lastSeenAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pairing_requests` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, `contactId` TEXT, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `direction` TEXT NOT NULL, `remoteUserId` TEXT, `remoteDeviceId` TEXT, `safeErrorCode` TEXT, `lastRemoteSyncAt` INTEGER, PRIMARY KEY(`id`))")
        // Among the twelve tables, only this one gets secondary indexes, one on messageId and one
        // on channelId, as created by the next two statements.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_attachments` (`id` TEXT NOT NULL, `messageId` TEXT NOT NULL, `channelId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `localUri` TEXT, `encryptedCachePath` TEXT, `storagePath` TEXT, `encryptedSecret` BLOB, `ciphertextSha256` TEXT, `outgoing` INTEGER NOT NULL, `status` TEXT NOT NULL, `progress` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `safeErrorCode` TEXT, `viewOnce` INTEGER NOT NULL, `consumedAt` INTEGER, PRIMARY KEY(`id`))")
        // The index names must match those in the TableInfo.Index entries in onValidateSchema,
        // because index names are part of the comparison.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_attachments_messageId` ON `message_attachments` (`messageId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_attachments_channelId` ON `message_attachments` (`channelId`)")
        // Room's bookkeeping table. It is not one of the entity tables and is left out of the
        // drop, clear and tracker lists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE at the fixed row id 42 keeps exactly one row. Recreating the schema
        // overwrites the stored string instead of adding a second row, and the string must stay
        // equal to the first string passed to the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '03f18e05cc6e28eba55e77d432377d11')")
      }

      // Drops the twelve entity tables and leaves room_master_table in place. In SQLite, dropping
      // a table also drops its indexes, so the two attachment indexes need no statement of their
      // own. Room calls this when it rebuilds the file destructively, and createAllTables follows.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `users`")
        connection.execSQL("DROP TABLE IF EXISTS `devices`")
        connection.execSQL("DROP TABLE IF EXISTS `channels`")
        connection.execSQL("DROP TABLE IF EXISTS `channel_members`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `emergency_check_ins`")
        connection.execSQL("DROP TABLE IF EXISTS `local_identity`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `trusted_devices`")
        connection.execSQL("DROP TABLE IF EXISTS `pairing_requests`")
        connection.execSQL("DROP TABLE IF EXISTS `message_attachments`")
      }

      // Empty: no rows are seeded after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, not only on creation. It hooks the invalidation tracker to this
      // connection so that observers of the listed tables hear about later writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step. It removes FTS sync triggers so that migrations which
      // alter tables do not trip them. No table here is mapped to a shadow table in the tracker.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Empty: nothing extra runs after migrations. Room still runs onValidateSchema afterwards,
      // so a migration that leaves a table in the wrong shape fails there.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the twelve tables one at a time, in the same order as createAllTables. For each
      // table it builds the expected TableInfo, reads the live one from the connection, and
      // returns a failing result at the first mismatch, so later tables go unchecked and only one
      // table is reported.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // LinkedHashMap keeps insertion order, so the expected layout prints its columns in
        // declaration order inside the failure message.
        val _columnsUsers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The arguments are the column name, the declared type, the notNull flag, the primary-key
        // position (1 for the first key column, 0 for a column outside the key), no default value,
        // and a marker saying the column came from an entity.
        _columnsUsers.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("inRangeId", TableInfo.Column("inRangeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean the live users table must have no foreign keys and no indexes. Adding
        // either in SQL without adding it here makes validation fail.
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers)
        // Reads the table's actual columns, foreign keys and indexes from the open connection, so
        // the comparison reflects what is really in the file and not what the code expects.
        val _existingUsers: TableInfo = TableInfo.Companion.read(connection, "users")
        // If the table is missing, the read layout has no columns and cannot equal the expected
        // one, so a missing table is reported as a mismatch.
        if (!_infoUsers.equals(_existingUsers)) {
          // trimMargin strips everything up to and including each leading bar. For a bad users
          // table the message reads "users(com.evterio.comm.data.local.entity.UserEntity).", then
          // "Expected:", the expected TableInfo, a blank line, "Found:" and the live TableInfo,
          // which puts both layouts side by side.
          return RoomOpenDelegate.ValidationResult(false, """
              |users(com.evterio.comm.data.local.entity.UserEntity).
              | Expected:
              |""".trimMargin() + _infoUsers + """
              |
              | Found:
              |""".trimMargin() + _existingUsers)
        }
        // Same check for devices: four columns, with id as the only key column (position 1).
        val _columnsDevices: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDevices.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // INTEGER with notNull true, matching "trusted INTEGER NOT NULL" in createAllTables. A
        // flag stored as TEXT would fail this.
        _columnsDevices.put("trusted", TableInfo.Column("trusted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("online", TableInfo.Column("online", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDevices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDevices: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDevices: TableInfo = TableInfo("devices", _columnsDevices, _foreignKeysDevices,
            _indicesDevices)
        val _existingDevices: TableInfo = TableInfo.Companion.read(connection, "devices")
        if (!_infoDevices.equals(_existingDevices)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |devices(com.evterio.comm.data.local.entity.DeviceEntity).
              | Expected:
              |""".trimMargin() + _infoDevices + """
              |
              | Found:
              |""".trimMargin() + _existingDevices)
        }
        // Twelve columns for channels. The first nine are required and the remote-sync ones that
        // follow are optional.
        val _columnsChannels: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsChannels.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("secret", TableInfo.Column("secret", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("unread", TableInfo.Column("unread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("pendingSync", TableInfo.Column("pendingSync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false mirrors the missing NOT NULL on remoteConversationId in the CREATE
        // statement.
        _columnsChannels.put("remoteConversationId", TableInfo.Column("remoteConversationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("remoteContactId", TableInfo.Column("remoteContactId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannels.put("lastRemoteSyncAt", TableInfo.Column("lastRemoteSyncAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannels: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChannels: TableInfo = TableInfo("channels", _columnsChannels, _foreignKeysChannels,
            _indicesChannels)
        val _existingChannels: TableInfo = TableInfo.Companion.read(connection, "channels")
        if (!_infoChannels.equals(_existingChannels)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |channels(com.evterio.comm.data.local.entity.ChannelEntity).
              | Expected:
              |""".trimMargin() + _infoChannels + """
              |
              | Found:
              |""".trimMargin() + _existingChannels)
        }
        // Both key columns carry a nonzero position, which is how a composite key is expressed for
        // comparison.
        val _columnsChannelMembers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsChannelMembers.put("channelId", TableInfo.Column("channelId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Position 2 marks contactId as the second column of PRIMARY KEY(channelId, contactId).
        // Swapping the positions to 2 and 1 would no longer match the table as created.
        _columnsChannelMembers.put("contactId", TableInfo.Column("contactId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelMembers.put("joinedAt", TableInfo.Column("joinedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChannelMembers.put("remoteUserId", TableInfo.Column("remoteUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChannelMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChannelMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChannelMembers: TableInfo = TableInfo("channel_members", _columnsChannelMembers,
            _foreignKeysChannelMembers, _indicesChannelMembers)
        val _existingChannelMembers: TableInfo = TableInfo.Companion.read(connection,
            "channel_members")
        if (!_infoChannelMembers.equals(_existingChannelMembers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |channel_members(com.evterio.comm.data.local.entity.ChannelMemberEntity).
              | Expected:
              |""".trimMargin() + _infoChannelMembers + """
              |
              | Found:
              |""".trimMargin() + _existingChannelMembers)
        }
        // Seventeen columns for messages, each checked against the CREATE statement for both type
        // and nullability.
        val _columnsMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sender", TableInfo.Column("sender", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The declared type BLOB must match exactly. Storing the body as TEXT in the table would
        // fail here even if the data were the same.
        _columnsMessages.put("encryptedBody", TableInfo.Column("encryptedBody", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("outgoing", TableInfo.Column("outgoing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("destructTimer", TableInfo.Column("destructTimer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("replyToId", TableInfo.Column("replyToId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("remoteMessageId", TableInfo.Column("remoteMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("deliveredAt", TableInfo.Column("deliveredAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("readAt", TableInfo.Column("readAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("safeErrorCode", TableInfo.Column("safeErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("encryptionVersion", TableInfo.Column("encryptionVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("editedAt", TableInfo.Column("editedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // editRevision is required (notNull true), while editedAt just above may be null, so every
        // row carries a revision number whether or not it was ever edited.
        _columnsMessages.put("editRevision", TableInfo.Column("editRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = TableInfo.Companion.read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.evterio.comm.data.local.entity.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        // outbox_messages keeps messageId as a plain required TEXT column. The empty foreign-key
        // set below confirms that no foreign key to messages exists in the schema.
        val _columnsOutboxMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOutboxMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxMessages.put("messageId", TableInfo.Column("messageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxMessages.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxMessages.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both nextAttemptAt and permanentFailure are required INTEGER columns, so every outbox
        // row must carry a value for each.
        _columnsOutboxMessages.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxMessages.put("permanentFailure", TableInfo.Column("permanentFailure", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutboxMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutboxMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutboxMessages: TableInfo = TableInfo("outbox_messages", _columnsOutboxMessages,
            _foreignKeysOutboxMessages, _indicesOutboxMessages)
        val _existingOutboxMessages: TableInfo = TableInfo.Companion.read(connection,
            "outbox_messages")
        if (!_infoOutboxMessages.equals(_existingOutboxMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox_messages(com.evterio.comm.data.local.entity.OutboxMessageEntity).
              | Expected:
              |""".trimMargin() + _infoOutboxMessages + """
              |
              | Found:
              |""".trimMargin() + _existingOutboxMessages)
        }
        // emergency_check_ins has four required columns and no optional ones.
        val _columnsEmergencyCheckIns: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsEmergencyCheckIns.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyCheckIns.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyCheckIns.put("detail", TableInfo.Column("detail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyCheckIns.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEmergencyCheckIns: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEmergencyCheckIns: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEmergencyCheckIns: TableInfo = TableInfo("emergency_check_ins",
            _columnsEmergencyCheckIns, _foreignKeysEmergencyCheckIns, _indicesEmergencyCheckIns)
        val _existingEmergencyCheckIns: TableInfo = TableInfo.Companion.read(connection,
            "emergency_check_ins")
        if (!_infoEmergencyCheckIns.equals(_existingEmergencyCheckIns)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |emergency_check_ins(com.evterio.comm.data.local.entity.EmergencyCheckInEntity).
              | Expected:
              |""".trimMargin() + _infoEmergencyCheckIns + """
              |
              | Found:
              |""".trimMargin() + _existingEmergencyCheckIns)
        }
        // local_identity is the only table checked with an INTEGER id, matching its INTEGER
        // PRIMARY KEY.
        val _columnsLocalIdentity: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsLocalIdentity.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("callsign", TableInfo.Column("callsign", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("deviceName", TableInfo.Column("deviceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("installedAt", TableInfo.Column("installedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("publicIdentityKey", TableInfo.Column("publicIdentityKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("keyFingerprint", TableInfo.Column("keyFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("remoteUserId", TableInfo.Column("remoteUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("remoteDeviceRegistered", TableInfo.Column("remoteDeviceRegistered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("remoteProfileSynced", TableInfo.Column("remoteProfileSynced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("remoteCallsign", TableInfo.Column("remoteCallsign", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentity.put("lastRemoteSyncAt", TableInfo.Column("lastRemoteSyncAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalIdentity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalIdentity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocalIdentity: TableInfo = TableInfo("local_identity", _columnsLocalIdentity,
            _foreignKeysLocalIdentity, _indicesLocalIdentity)
        val _existingLocalIdentity: TableInfo = TableInfo.Companion.read(connection,
            "local_identity")
        if (!_infoLocalIdentity.equals(_existingLocalIdentity)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |local_identity(com.evterio.comm.data.local.entity.LocalIdentityEntity).
              | Expected:
              |""".trimMargin() + _infoLocalIdentity + """
              |
              | Found:
              |""".trimMargin() + _existingLocalIdentity)
        }
        // contacts has seventeen columns. Only remoteUserId and lastRemoteSyncAt may be null, so
        // text fields such as privateNickname, anonId and username must be present on every row,
        // even if empty.
        val _columnsContacts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsContacts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("callsign", TableInfo.Column("callsign", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("publicIdentityKey", TableInfo.Column("publicIdentityKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("keyFingerprint", TableInfo.Column("keyFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("trustStatus", TableInfo.Column("trustStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("remoteUserId", TableInfo.Column("remoteUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("keyAlgorithm", TableInfo.Column("keyAlgorithm", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("keyVersion", TableInfo.Column("keyVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("lastRemoteSyncAt", TableInfo.Column("lastRemoteSyncAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("isIce", TableInfo.Column("isIce", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("privateNickname", TableInfo.Column("privateNickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("anonId", TableInfo.Column("anonId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("username", TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        val _existingContacts: TableInfo = TableInfo.Companion.read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |contacts(com.evterio.comm.data.local.entity.ContactEntity).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        // trusted_devices allows null only in lastSeenAt. Every other column must be set on
        // insert.
        val _columnsTrustedDevices: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTrustedDevices.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedDevices.put("ownerId", TableInfo.Column("ownerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedDevices.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedDevices.put("publicKey", TableInfo.Column("publicKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedDevices.put("trustStatus", TableInfo.Column("trustStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedDevices.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedDevices.put("keyFingerprint", TableInfo.Column("keyFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedDevices.put("keyVersion", TableInfo.Column("keyVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedDevices.put("lastSeenAt", TableInfo.Column("lastSeenAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrustedDevices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrustedDevices: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrustedDevices: TableInfo = TableInfo("trusted_devices", _columnsTrustedDevices,
            _foreignKeysTrustedDevices, _indicesTrustedDevices)
        val _existingTrustedDevices: TableInfo = TableInfo.Companion.read(connection,
            "trusted_devices")
        if (!_infoTrustedDevices.equals(_existingTrustedDevices)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |trusted_devices(com.evterio.comm.data.local.entity.TrustedDeviceEntity).
              | Expected:
              |""".trimMargin() + _infoTrustedDevices + """
              |
              | Found:
              |""".trimMargin() + _existingTrustedDevices)
        }
        // In pairing_requests, contactId may be null, so a request row can exist with no contact
        // linked to it.
        val _columnsPairingRequests: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPairingRequests.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRequests.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRequests.put("contactId", TableInfo.Column("contactId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRequests.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRequests.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRequests.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRequests.put("remoteUserId", TableInfo.Column("remoteUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRequests.put("remoteDeviceId", TableInfo.Column("remoteDeviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRequests.put("safeErrorCode", TableInfo.Column("safeErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRequests.put("lastRemoteSyncAt", TableInfo.Column("lastRemoteSyncAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPairingRequests: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPairingRequests: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPairingRequests: TableInfo = TableInfo("pairing_requests", _columnsPairingRequests,
            _foreignKeysPairingRequests, _indicesPairingRequests)
        val _existingPairingRequests: TableInfo = TableInfo.Companion.read(connection,
            "pairing_requests")
        if (!_infoPairingRequests.equals(_existingPairingRequests)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pairing_requests(com.evterio.comm.data.local.entity.PairingRequestEntity).
              | Expected:
              |""".trimMargin() + _infoPairingRequests + """
              |
              | Found:
              |""".trimMargin() + _existingPairingRequests)
        }
        // Among the twelve tables, only this one has a non-empty index set in validation, because
        // of the two indexes created with the table.
        val _columnsMessageAttachments: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMessageAttachments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("messageId", TableInfo.Column("messageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("localUri", TableInfo.Column("localUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("encryptedCachePath", TableInfo.Column("encryptedCachePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("storagePath", TableInfo.Column("storagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("encryptedSecret", TableInfo.Column("encryptedSecret", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("ciphertextSha256", TableInfo.Column("ciphertextSha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("outgoing", TableInfo.Column("outgoing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("progress", TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("safeErrorCode", TableInfo.Column("safeErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("viewOnce", TableInfo.Column("viewOnce", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageAttachments.put("consumedAt", TableInfo.Column("consumedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessageAttachments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessageAttachments: MutableSet<TableInfo.Index> = mutableSetOf()
        // The arguments are the index name, unique set to false, the single indexed column and its
        // sort order. "ASC" matches the CREATE INDEX statement, which names no order and so
        // defaults to ascending.
        _indicesMessageAttachments.add(TableInfo.Index("index_message_attachments_messageId", false, listOf("messageId"), listOf("ASC")))
        _indicesMessageAttachments.add(TableInfo.Index("index_message_attachments_channelId", false, listOf("channelId"), listOf("ASC")))
        val _infoMessageAttachments: TableInfo = TableInfo("message_attachments",
            _columnsMessageAttachments, _foreignKeysMessageAttachments, _indicesMessageAttachments)
        val _existingMessageAttachments: TableInfo = TableInfo.Companion.read(connection,
            "message_attachments")
        // A missing or renamed index fails here as well, because the live index set is compared
        // along with the columns.
        if (!_infoMessageAttachments.equals(_existingMessageAttachments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |message_attachments(com.evterio.comm.data.local.entity.MessageAttachmentEntity).
              | Expected:
              |""".trimMargin() + _infoMessageAttachments + """
              |
              | Found:
              |""".trimMargin() + _existingMessageAttachments)
        }
        // Reached only when all twelve tables matched. The null message means there is nothing to
        // report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Builds the tracker that watches writes to the listed tables. Queries observed through the DAOs
   * are re-run when one of their tables changes, so a table left off this list would never notify
   * its observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty: no table maps to an FTS shadow table, so each name is watched directly.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty: no database views are defined, so no view has to be expanded into its base tables.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The same twelve names, in the same order, as createAllTables. room_master_table is left out,
    // so writes to it trigger nothing.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "users", "devices", "channels",
        "channel_members", "messages", "outbox_messages", "emergency_check_ins", "local_identity",
        "contacts", "trusted_devices", "pairing_requests", "message_attachments")
  }

  /**
   * Deletes all rows from the twelve tables and keeps the schema and the master row, so the file
   * stays valid for the next open.
   */
  public override fun clearAllTables() {
    // The false argument says that no foreign keys need special handling while clearing, which
    // holds here because every foreign-key set in validation is empty. Declaring a foreign key
    // would change that.
    super.performClear(false, "users", "devices", "channels", "channel_members", "messages",
        "outbox_messages", "emergency_check_ins", "local_identity", "contacts", "trusted_devices",
        "pairing_requests", "message_attachments")
  }

  /**
   * Maps each DAO interface to the type-converter classes its implementation reports needing, so
   * Room can match converters supplied to the database with the DAOs that use them.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each entry asks the implementation class for its list. An implementation that uses no
    // converters contributes an empty list, and its entry is still present.
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DeviceDao::class, DeviceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChannelDao::class, ChannelDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OutboxMessageDao::class, OutboxMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EmergencyCheckInDao::class, EmergencyCheckInDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChannelMemberDao::class, ChannelMemberDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LocalIdentityDao::class, LocalIdentityDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TrustedDeviceDao::class, TrustedDeviceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PairingRequestDao::class, PairingRequestDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageAttachmentDao::class,
        MessageAttachmentDao_Impl.getRequiredConverters())
    // Returns twelve entries, one per DAO, keyed by interface class.
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no auto-migration spec class is required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list: no automatic migrations are declared, so moving from an older version
   * to 9 depends on whatever migration or fallback the database is built with.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor reads the lazy field, which builds the implementation on the first call and
   * returns the cached instance after that.
   */
  public override fun userDao(): UserDao = _userDao.value

  public override fun deviceDao(): DeviceDao = _deviceDao.value

  public override fun channelDao(): ChannelDao = _channelDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  /**
   * Exposed as outboxDao while the backing field and type are named OutboxMessageDao. Callers use
   * this shorter name.
   */
  public override fun outboxDao(): OutboxMessageDao = _outboxMessageDao.value

  /**
   * Exposed as emergencyDao. The backing field holds an EmergencyCheckInDao_Impl built on first
   * use.
   */
  public override fun emergencyDao(): EmergencyCheckInDao = _emergencyCheckInDao.value

  public override fun channelMemberDao(): ChannelMemberDao = _channelMemberDao.value

  public override fun localIdentityDao(): LocalIdentityDao = _localIdentityDao.value

  public override fun contactDao(): ContactDao = _contactDao.value

  public override fun trustedDeviceDao(): TrustedDeviceDao = _trustedDeviceDao.value

  public override fun pairingRequestDao(): PairingRequestDao = _pairingRequestDao.value

  /**
   * Exposed as attachmentDao. It returns the lazily built MessageAttachmentDao_Impl that works on
   * the indexed message_attachments table.
   */
  public override fun attachmentDao(): MessageAttachmentDao = _messageAttachmentDao.value
}
