/*
 * Defines the Room row for the contacts table, keyed by id, holding a contact's identity key data,
 * trust status and local settings.
 */
package com.evterio.comm.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows default to key version 1, the DHKEM X25519 suite string, and empty or false settings.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val id: String,
    val deviceId: String,
    val callsign: String,
    val displayName: String,
    val publicIdentityKey: String,
    val keyFingerprint: String,
    val trustStatus: String,
    val createdAt: Long,
    val remoteUserId: String? = null,
    // Key exchange metadata
    val keyAlgorithm: String = "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM",
    val keyVersion: Int = 1,
    val lastRemoteSyncAt: Long? = null,
    // Settings
    val isFavorite: Boolean = false,
    val isIce: Boolean = false,
    val privateNickname: String = "",
    val anonId: String = "",
    val username: String = ""
)
