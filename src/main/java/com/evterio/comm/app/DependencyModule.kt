/*
 * Provides the single Room database and every DAO taken from it, and binds the crypto and settings
 * interfaces to their implementation classes. The database provider is scoped as a singleton, so
 * the unscoped DAO providers all read from that one shared instance. Both CryptoManager and
 * DeviceEncryptionManager are satisfied by RealMessageCryptoManager, and SettingsRepository by
 * DataStoreSettingsRepository.
 */
package com.evterio.comm.app

import android.content.Context

import androidx.room.Room

import com.evterio.comm.core.security.DeviceEncryptionManager
import com.evterio.comm.core.security.RealMessageCryptoManager
import com.evterio.comm.core.settings.DataStoreSettingsRepository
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
import com.evterio.comm.data.local.database.InRangeDatabase
import com.evterio.comm.domain.repository.CryptoManager
import com.evterio.comm.domain.repository.SettingsRepository

import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Singleton

/**
 * Module providing client data-layer dependencies.
 *
 * It provides ONLY client concerns: local Room DAOs, crypto managers,
 * and settings. Repository bindings are in [RealRepositoryModule].
 */
@Module
object DependencyModule {

    // ── Database ────────────────────────────────────────────────────────

    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context): InRangeDatabase {
        // Opens or creates the file "inrange.db". Each listed migration covers one version step,
        // so a file at any version from 1 to 8 is upgraded step by step until it reaches 9. No
        // destructive fallback is set, so a missing step makes Room fail when opening the database
        // rather than wiping its data. A schema change therefore needs a new step added here.
        return Room.databaseBuilder(
            context,
            InRangeDatabase::class.java,
            "inrange.db",
        )
            .addMigrations(
                InRangeDatabase.MIGRATION_1_2,
                InRangeDatabase.MIGRATION_2_3,
                InRangeDatabase.MIGRATION_3_4,
                InRangeDatabase.MIGRATION_4_5,
                InRangeDatabase.MIGRATION_5_6,
                InRangeDatabase.MIGRATION_6_7,
                InRangeDatabase.MIGRATION_7_8,
                InRangeDatabase.MIGRATION_8_9,
            )
            .build()
    }

    // ── DAOs (from the same database instance) ──────────────────────────

    @Provides fun users(db: InRangeDatabase): UserDao = db.userDao()
    /**
     * The DAO providers have no scope, so each injection calls the getter again. Because the
     * database they read from is a singleton, all DAOs still work on the same file and
     * transactions.
     */
    @Provides fun channels(db: InRangeDatabase): ChannelDao = db.channelDao()
    @Provides fun messages(db: InRangeDatabase): MessageDao = db.messageDao()
    @Provides fun attachments(db: InRangeDatabase): MessageAttachmentDao = db.attachmentDao()
    @Provides fun outbox(db: InRangeDatabase): OutboxMessageDao = db.outboxDao()
    @Provides fun devices(db: InRangeDatabase): DeviceDao = db.deviceDao()
    @Provides fun emergency(db: InRangeDatabase): EmergencyCheckInDao = db.emergencyDao()
    @Provides fun contacts(db: InRangeDatabase): ContactDao = db.contactDao()
    @Provides fun identity(db: InRangeDatabase): LocalIdentityDao = db.localIdentityDao()
    @Provides fun members(db: InRangeDatabase): ChannelMemberDao = db.channelMemberDao()

    // ── Pairing DAOs ────────────────────────────────────────────────────

    @Provides fun pairingRequests(db: InRangeDatabase): PairingRequestDao = db.pairingRequestDao()

    /**
     * Pairing and trust records live in the same database as messages, so they are covered by the
     * same migration chain.
     */
    @Provides fun trustedDevices(db: InRangeDatabase): TrustedDeviceDao = db.trustedDeviceDao()

    // ── Crypto managers ─────────────────────────────────────────────────

    @Provides
    @Singleton
    fun crypto(impl: RealMessageCryptoManager): CryptoManager = impl

    /** Device-local encryption. */
    @Provides
    @Singleton
    fun deviceEncryption(impl: RealMessageCryptoManager): DeviceEncryptionManager = impl

    // ── Settings ────────────────────────────────────────────────────────

    @Provides
    @Singleton
    fun settings(impl: DataStoreSettingsRepository): SettingsRepository = impl

}
