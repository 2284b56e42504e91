/*
 * Room row for the local identity: user, device, callsign, key data and remote sync state.
 */
package com.evterio.comm.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_identity")
data class LocalIdentityEntity(
    @PrimaryKey val id: Int = 1,
    val userId: String,
    val deviceId: String,
    val callsign: String,
    val displayName: String,
    val deviceName: String,
    val installedAt: Long,
    val publicIdentityKey: String,
    val keyFingerprint: String,
    val remoteUserId: String? = null,
    val remoteDeviceRegistered: Boolean = false,
    val remoteProfileSynced: Boolean = false,
    val remoteCallsign: String? = null,
    val lastRemoteSyncAt: Long? = null,
)
