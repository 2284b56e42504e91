/*
 * Holds this device's own identity and public key fingerprint, plus flags tracking remote
 * registration and profile sync; the defaults describe a trusted identity that has not yet synced.
 */
package com.evterio.comm.domain.model

data class LocalIdentity(
    val userId: String,
    val deviceId: String,
    val callsign: String,
    val displayName: String,
    val deviceName: String,
    val installedAt: Long,
    val publicIdentityKey: String,
    val keyFingerprint: String,
    val trustStatus: TrustStatus = TrustStatus.Trusted,
    val remoteUserId: String? = null,
    val remoteDeviceRegistered: Boolean = false,
    val remoteProfileSynced: Boolean = false,
    val remoteCallsign: String? = null,
    val lastRemoteSyncAt: Long? = null,
) {
    /**
     * Returns userId unchanged, so both names always agree.
     */
    val localInstallationUserId: String get() = userId
    /**
     * Returns deviceId unchanged.
     */
    val localDeviceId: String get() = deviceId
}
