/*
 * Room row for the trusted_devices table, one device per string id.
 */
package com.evterio.comm.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Unset fields default to keyVersion 1 and a null lastSeenAt.
 */
@Entity(tableName = "trusted_devices")
data class TrustedDeviceEntity(
    @PrimaryKey val id: String,
    val ownerId: String,
    val name: String,
    val publicKey: String,
    val trustStatus: String,
    val createdAt: Long,
    val keyFingerprint: String = "",
    val keyVersion: Int = 1,
    val lastSeenAt: Long? = null
)
