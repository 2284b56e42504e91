/*
 * Keeps one local identity in step across three stores: a preferences DataStore with the stable
 * IDs and names, a DAO row that the identity flow exposes, and a trusted-device entry for this
 * device. getOrCreate is the entry point: every update except updateRemote and reset starts from
 * it, so it works on a row that exists and carries freshly read key material. A new identity
 * reuses any IDs already in preferences, so clearing the row alone keeps them; only reset also
 * wipes preferences.
 */
package com.evterio.comm.core.security

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.evterio.comm.data.local.dao.LocalIdentityDao
import com.evterio.comm.data.local.dao.TrustedDeviceDao
import com.evterio.comm.data.local.entity.LocalIdentityEntity
import com.evterio.comm.data.local.entity.TrustedDeviceEntity
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.model.TrustStatus
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class LocalIdentityManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dao: LocalIdentityDao,
    private val devices: TrustedDeviceDao,
    private val keystore: AndroidKeystoreManager,
    private val encryption: DeviceEncryptionManager
) {
    /**
     * Emits null while no row exists, such as before the first getOrCreate or after reset.
     */
    val identity: Flow<LocalIdentity?> = dao.observe().map { it?.toDomain() }

    suspend fun getOrCreate(): LocalIdentity {
        val existing = dao.get()
        if (existing != null) {
            // Key material is re-read on every call; if reading fails the stored value is kept,
            // whereas the creation path below falls back to an empty string.
            val refreshedPublicKey = runCatching { encryption.publicKeyset() }.getOrElse { existing.publicIdentityKey }
            val refreshedFingerprint = runCatching { encryption.publicKeyFingerprint() }.getOrElse { existing.keyFingerprint }
            val updated = existing.copy(
                publicIdentityKey = refreshedPublicKey,
                keyFingerprint = refreshedFingerprint
            )
            // The data-class comparison skips the write, and so the extra flow emission, when
            // neither key value changed.
            if (updated != existing) dao.upsert(updated)
            return updated.toDomain()
        }
        val prefs = context.identityDataStore.data.first()
        // Values already in preferences win, so rebuilding after the row was cleared keeps the
        // same user ID, device ID, names and install time.
        val userId = prefs[IdentityKeys.User] ?: UUID.randomUUID().toString()
        val deviceId = prefs[IdentityKeys.Device] ?: UUID.randomUUID().toString()
        // Example: a user ID starting "3f2a9c1e-" loses its dashes, keeps six characters and is
        // upper-cased, giving "AI-3F2A9C".
        val callsign = prefs[IdentityKeys.Callsign] ?: "AI-${userId.replace("-", "").take(6).uppercase()}"
        val displayName = prefs[IdentityKeys.DisplayName] ?: "AnonIncog User"
        val installedAt = prefs[IdentityKeys.InstalledAt] ?: System.currentTimeMillis()
        // All five values are written back, including freshly generated ones, so later calls read
        // the same IDs.
        context.identityDataStore.edit {
            it[IdentityKeys.User] = userId
            it[IdentityKeys.Device] = deviceId
            it[IdentityKeys.Callsign] = callsign
            it[IdentityKeys.DisplayName] = displayName
            it[IdentityKeys.InstalledAt] = installedAt
        }
        // Falls back to an empty key and fingerprint if the keyset can't be read.
        val publicKey = runCatching { encryption.publicKeyset() }.getOrDefault("")
        val fingerprint = runCatching { encryption.publicKeyFingerprint() }.getOrDefault("")
        val identity = LocalIdentity(
            userId = userId,
            deviceId = deviceId,
            callsign = callsign,
            displayName = displayName,
            deviceName = Build.MANUFACTURER + " " + Build.MODEL,
            installedAt = installedAt,
            publicIdentityKey = publicKey,
            keyFingerprint = fingerprint
        )
        // The identity row is written before the device entry, which is recorded with trust status
        // "Trusted".
        dao.upsert(identity.toEntity())
        devices.upsert(
            TrustedDeviceEntity(
                id = identity.deviceId,
                ownerId = identity.userId,
                name = identity.deviceName,
                publicKey = identity.publicIdentityKey,
                trustStatus = "Trusted",
                createdAt = identity.installedAt,
                keyFingerprint = identity.keyFingerprint
            )
        )
        return identity
    }

    suspend fun updateDisplayName(value: String) {
        // Input is trimmed, and blank input falls back to the default name used at creation.
        val cleanValue = value.trim().ifBlank { "AnonIncog User" }
        val updated = getOrCreate().copy(displayName = cleanValue)
        context.identityDataStore.edit { it[IdentityKeys.DisplayName] = updated.displayName }
        dao.upsert(updated.toEntity())
    }

    suspend fun updateRemoteCallsign(value: String) {
        val current = getOrCreate()
        // The value is stored as given, without trimming, and becomes both the local and the
        // remote callsign.
        context.identityDataStore.edit { it[IdentityKeys.Callsign] = value }
        dao.upsert(
            current.copy(
                callsign = value,
                remoteCallsign = value,
                lastRemoteSyncAt = System.currentTimeMillis()
            ).toEntity()
        )
    }

    suspend fun updateDeviceName(value: String) {
        // The device name lives only in the row and the device entry, not in preferences.
        val updated = getOrCreate().copy(deviceName = value.trim())
        dao.upsert(updated.toEntity())
        devices.rename(updated.deviceId, updated.deviceName)
    }

    suspend fun rotateDeviceId(): LocalIdentity {
        val current = getOrCreate()
        val updated = current.copy(
            deviceId = UUID.randomUUID().toString(),
            remoteDeviceRegistered = false,
            lastRemoteSyncAt = System.currentTimeMillis()
        )
        // The new ID goes to preferences first, so a later rebuild uses it; the old device entry
        // is then removed and a new one added under the new ID.
        context.identityDataStore.edit { it[IdentityKeys.Device] = updated.deviceId }
        devices.delete(current.deviceId)
        dao.upsert(updated.toEntity())
        devices.upsert(
            TrustedDeviceEntity(
                id = updated.deviceId,
                ownerId = updated.userId,
                name = updated.deviceName,
                publicKey = updated.publicIdentityKey,
                trustStatus = "Trusted",
                createdAt = updated.installedAt,
                keyFingerprint = updated.keyFingerprint
            )
        )
        return updated
    }

    suspend fun reset() {
        // The device ID must be read before the row is cleared, since it is lost afterwards.
        dao.get()?.let { devices.delete(it.deviceId) }
        dao.clear()
        keystore.delete("inrange_device_identity")
        // With preferences empty, the next getOrCreate generates new user and device IDs and a new
        // callsign.
        context.identityDataStore.edit { it.clear() }
    }

    suspend fun updateRemote(
        remoteUserId: String?,
        remoteCallsign: String?,
        remoteDisplayName: String?,
        profileSynced: Boolean,
        deviceRegistered: Boolean
    ) {
        // Without a local row the remote results are dropped.
        val current = dao.get() ?: return
        // A null or blank remote name keeps the current display name.
        val nextDisplayName = remoteDisplayName?.trim()?.takeIf { it.isNotBlank() } ?: current.displayName
        // A null or blank callsign keeps the local callsign, but remoteCallsign is stored as null.
        val nextCallsign = remoteCallsign?.trim()?.takeIf { it.isNotBlank() }
        context.identityDataStore.edit {
            it[IdentityKeys.DisplayName] = nextDisplayName
            nextCallsign?.let { value -> it[IdentityKeys.Callsign] = value }
        }
        dao.upsert(
            current.copy(
                displayName = nextDisplayName,
                callsign = nextCallsign ?: current.callsign,
                remoteUserId = remoteUserId,
                remoteCallsign = nextCallsign,
                remoteProfileSynced = profileSynced,
                remoteDeviceRegistered = deviceRegistered,
                lastRemoteSyncAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * The trust status is always Trusted, whatever is stored elsewhere for this device.
     */
    private fun LocalIdentityEntity.toDomain() = LocalIdentity(
        userId = userId,
        deviceId = deviceId,
        callsign = callsign,
        displayName = displayName,
        deviceName = deviceName,
        installedAt = installedAt,
        publicIdentityKey = publicIdentityKey,
        keyFingerprint = keyFingerprint,
        trustStatus = TrustStatus.Trusted,
        remoteUserId = remoteUserId,
        remoteDeviceRegistered = remoteDeviceRegistered,
        remoteProfileSynced = remoteProfileSynced,
        remoteCallsign = remoteCallsign,
        lastRemoteSyncAt = lastRemoteSyncAt
    )

    /**
     * Every field except trustStatus is copied across.
     */
    private fun LocalIdentity.toEntity() = LocalIdentityEntity(
        userId = userId,
        deviceId = deviceId,
        callsign = callsign,
        displayName = displayName,
        deviceName = deviceName,
        installedAt = installedAt,
        publicIdentityKey = publicIdentityKey,
        keyFingerprint = keyFingerprint,
        remoteUserId = remoteUserId,
        remoteDeviceRegistered = remoteDeviceRegistered,
        remoteProfileSynced = remoteProfileSynced,
        remoteCallsign = remoteCallsign,
        lastRemoteSyncAt = lastRemoteSyncAt
    )

    /**
     * Preference keys for the values that survive a cleared row; the install time is stored as
     * epoch milliseconds.
     */
    private object IdentityKeys {
        val User = stringPreferencesKey("user_id")
        val Device = stringPreferencesKey("device_id")
        val Callsign = stringPreferencesKey("callsign")
        val DisplayName = stringPreferencesKey("display_name")
        val InstalledAt = longPreferencesKey("installed_at")
    }
}
