/*
 * Room row per device, keyed by string id, with name, trust and online flags.
 */
package com.evterio.comm.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "devices")
data class DeviceEntity(
    @PrimaryKey val id: String,
    val name: String,
    val trusted: Boolean,
    val online: Boolean,
)
