/*
 * Defines the app's Room database: abstract accessors for each DAO, plus eight Migration objects
 * that move a stored schema one version at a time from 1 to 9. A migration takes effect only once
 * it is registered with the Room database builder, so a version-1 file reaches version 9 by
 * running all eight steps in order. Each step adds columns or tables without rewriting rows. Every
 * NOT NULL column it adds carries a default, and every other added column starts as NULL, so
 * existing data stays valid under the new schema.
 */
package com.evterio.comm.data.local.database

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ChannelMemberDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.DeviceDao
import com.evterio.comm.data.local.dao.EmergencyCheckInDao
import com.evterio.comm.data.local.dao.LocalIdentityDao
import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.dao.PairingRequestDao
import com.evterio.comm.data.local.dao.TrustedDeviceDao
import com.evterio.comm.data.local.dao.UserDao

/**
 * Each abstract accessor returns one DAO, and callers reach tables only through these.
 */
abstract class InRangeDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun deviceDao(): DeviceDao
    abstract fun emergencyDao(): EmergencyCheckInDao
    abstract fun channelDao(): ChannelDao
    abstract fun channelMemberDao(): ChannelMemberDao
    abstract fun messageDao(): MessageDao
    abstract fun attachmentDao(): MessageAttachmentDao
    abstract fun outboxDao(): OutboxMessageDao
    abstract fun localIdentityDao(): LocalIdentityDao
    abstract fun contactDao(): ContactDao
    abstract fun trustedDeviceDao(): TrustedDeviceDao
    abstract fun pairingRequestDao(): PairingRequestDao

    /**
     * The migrations are public companion values so the code that builds the database can pass
     * them to Room without an instance.
     */
    companion object {
        /**
         * SQLite's ALTER TABLE ADD COLUMN needs a default for a NOT NULL column, so existing
         * channels get type 'PrivateGroup', empty description and ownerId, createdAt 0, and
         * pendingSync 1.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE channels ADD COLUMN type TEXT NOT NULL DEFAULT 'PrivateGroup'")
                db.execSQL("ALTER TABLE channels ADD COLUMN description TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE channels ADD COLUMN ownerId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE channels ADD COLUMN createdAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE channels ADD COLUMN pendingSync INTEGER NOT NULL DEFAULT 1")
                // replyToId is nullable, so existing messages get NULL and no default is needed.
                db.execSQL("ALTER TABLE messages ADD COLUMN replyToId TEXT")
                // The composite primary key lets a contact appear at most once per channel, so a
                // second insert of the same pair conflicts.
                db.execSQL("CREATE TABLE IF NOT EXISTS channel_members (channelId TEXT NOT NULL,contactId TEXT NOT NULL,joinedAt INTEGER NOT NULL,PRIMARY KEY(channelId,contactId))")

                // CREATE TABLE IF NOT EXISTS leaves an existing table of the same name untouched
                // rather than reshaping it.
                db.execSQL("CREATE TABLE IF NOT EXISTS local_identity (id INTEGER NOT NULL,userId TEXT NOT NULL,deviceId TEXT NOT NULL,callsign TEXT NOT NULL,displayName TEXT NOT NULL,deviceName TEXT NOT NULL,installedAt INTEGER NOT NULL,publicIdentityKey TEXT NOT NULL,keyFingerprint TEXT NOT NULL,PRIMARY KEY(id))")
                db.execSQL("CREATE TABLE IF NOT EXISTS contacts (id TEXT NOT NULL,deviceId TEXT NOT NULL,callsign TEXT NOT NULL,displayName TEXT NOT NULL,publicIdentityKey TEXT NOT NULL,keyFingerprint TEXT NOT NULL,trustStatus TEXT NOT NULL,createdAt INTEGER NOT NULL,PRIMARY KEY(id))")
                db.execSQL("CREATE TABLE IF NOT EXISTS trusted_devices (id TEXT NOT NULL,ownerId TEXT NOT NULL,name TEXT NOT NULL,publicKey TEXT NOT NULL,trustStatus TEXT NOT NULL,createdAt INTEGER NOT NULL,PRIMARY KEY(id))")
                // contactId is the only nullable column here, so a pairing request can be stored
                // before it is tied to a contact.
                db.execSQL("CREATE TABLE IF NOT EXISTS pairing_requests (id TEXT NOT NULL,payload TEXT NOT NULL,contactId TEXT,status TEXT NOT NULL,createdAt INTEGER NOT NULL,PRIMARY KEY(id))")
            }
        }

        /**
         * Nullable remote-sync columns start as NULL on existing rows. Only the NOT NULL additions
         * below need explicit defaults.
         */
        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE channels ADD COLUMN remoteConversationId TEXT")
                db.execSQL("ALTER TABLE channels ADD COLUMN remoteContactId TEXT")
                db.execSQL("ALTER TABLE channels ADD COLUMN lastRemoteSyncAt INTEGER")
                db.execSQL("ALTER TABLE channel_members ADD COLUMN remoteUserId TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN remoteMessageId TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN deliveredAt INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN readAt INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN safeErrorCode TEXT")
                // Messages stored before this step are recorded with encryptionVersion 2.
                db.execSQL("ALTER TABLE messages ADD COLUMN encryptionVersion INTEGER NOT NULL DEFAULT 2")
                db.execSQL("ALTER TABLE outbox_messages ADD COLUMN lastErrorCode TEXT")
                // Existing outbox rows get nextAttemptAt 0 and permanentFailure 0.
                db.execSQL("ALTER TABLE outbox_messages ADD COLUMN nextAttemptAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE outbox_messages ADD COLUMN permanentFailure INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE local_identity ADD COLUMN remoteUserId TEXT")
                db.execSQL("ALTER TABLE local_identity ADD COLUMN remoteDeviceRegistered INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE local_identity ADD COLUMN remoteProfileSynced INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE local_identity ADD COLUMN remoteCallsign TEXT")
                db.execSQL("ALTER TABLE local_identity ADD COLUMN lastRemoteSyncAt INTEGER")
                db.execSQL("ALTER TABLE contacts ADD COLUMN remoteUserId TEXT")
                // Existing contacts are all assigned this single algorithm label and keyVersion 1.
                db.execSQL("ALTER TABLE contacts ADD COLUMN keyAlgorithm TEXT NOT NULL DEFAULT 'DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM'")
                db.execSQL("ALTER TABLE contacts ADD COLUMN keyVersion INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE contacts ADD COLUMN lastRemoteSyncAt INTEGER")
                // Trusted devices that predate this step get an empty keyFingerprint until
                // something writes a real one.
                db.execSQL("ALTER TABLE trusted_devices ADD COLUMN keyFingerprint TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE trusted_devices ADD COLUMN keyVersion INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE trusted_devices ADD COLUMN lastSeenAt INTEGER")
                // Pairing requests that predate this step are marked with direction 'LocalOnly'.
                db.execSQL("ALTER TABLE pairing_requests ADD COLUMN direction TEXT NOT NULL DEFAULT 'LocalOnly'")
                db.execSQL("ALTER TABLE pairing_requests ADD COLUMN remoteUserId TEXT")
                db.execSQL("ALTER TABLE pairing_requests ADD COLUMN remoteDeviceId TEXT")
                db.execSQL("ALTER TABLE pairing_requests ADD COLUMN safeErrorCode TEXT")
                db.execSQL("ALTER TABLE pairing_requests ADD COLUMN lastRemoteSyncAt INTEGER")
            }
        }

        /**
         * Room compares the schema left by a migration against its entity definitions when the
         * database opens. The column names, types, nullability and index names created here
         * therefore have to match those definitions exactly, or opening fails.
         */
        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Backtick-quoted identifiers and trimIndent only change the text layout; SQLite
                // reads the statement the same way as the single-line form used elsewhere.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `message_attachments` (
                        `id` TEXT NOT NULL,
                        `messageId` TEXT NOT NULL,
                        `channelId` TEXT NOT NULL,
                        `displayName` TEXT NOT NULL,
                        `mimeType` TEXT NOT NULL,
                        `sizeBytes` INTEGER NOT NULL,
                        `localUri` TEXT,
                        `encryptedCachePath` TEXT,
                        `storagePath` TEXT,
                        `encryptedSecret` BLOB,
                        `ciphertextSha256` TEXT,
                        `outgoing` INTEGER NOT NULL,
                        `status` TEXT NOT NULL,
                        `progress` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        `safeErrorCode` TEXT,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // The index name follows Room's index_<table>_<column> pattern, which keeps it in
                // line with the name Room expects when validating.
                db.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS
                    `index_message_attachments_messageId`
                    ON `message_attachments` (`messageId`)
                    """.trimIndent()
                )
                // A second single-column index on channelId, built the same way as the messageId
                // one.
                db.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS
                    `index_message_attachments_channelId`
                    ON `message_attachments` (`channelId`)
                    """.trimIndent()
                )
            }
        }

        /**
         * Attachments that predate this step get viewOnce 0 and a NULL consumedAt.
         */
        val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE message_attachments ADD COLUMN viewOnce INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE message_attachments ADD COLUMN consumedAt INTEGER")
            }
        }

        /**
         * Both flags are stored as INTEGER 0 or 1, and existing contacts start at 0 for each.
         */
        val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN isFavorite INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE contacts ADD COLUMN isIce INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * These three text columns are NOT NULL, so existing contacts get empty strings rather
         * than NULL.
         */
        val MIGRATION_6_7: Migration = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN privateNickname TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE contacts ADD COLUMN anonId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE contacts ADD COLUMN username TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Existing messages get a NULL expiresAt.
         */
        val MIGRATION_7_8: Migration = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN expiresAt INTEGER")
            }
        }

        /**
         * Existing messages start at editRevision 0 with a NULL editedAt. Because ADD COLUMN fails
         * if the column already exists, this step, like the others, can only run once against a
         * given file.
         */
        val MIGRATION_8_9: Migration = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN editedAt INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN editRevision INTEGER NOT NULL DEFAULT 0")
            }
        }
    }
}
