/*
 * Room row per emergency check-in, keyed by string id, storing category, detail and timestamp.
 */
package com.evterio.comm.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "emergency_check_ins")
data class EmergencyCheckInEntity(
    @PrimaryKey val id: String,
    val category: String,
    val detail: String,
    val timestamp: Long,
)
