/*
 * Room row for the pairing_requests table, keyed by the string id.
 */
package com.evterio.comm.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Omitted arguments leave direction as LocalOnly and every remote or error field null.
 */
@Entity(tableName = "pairing_requests")
data class PairingRequestEntity(
    @PrimaryKey val id: String,
    val payload: String,
    val contactId: String?,
    val status: String,
    val createdAt: Long,
    val direction: String = "LocalOnly",
    val remoteUserId: String? = null,
    val remoteDeviceId: String? = null,
    val safeErrorCode: String? = null,
    val lastRemoteSyncAt: Long? = null
)
