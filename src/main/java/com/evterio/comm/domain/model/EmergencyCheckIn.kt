/*
 * Records one emergency check-in as an id, category, detail text and Long timestamp.
 */
package com.evterio.comm.domain.model

data class EmergencyCheckIn(
    val id: String,
    val category: String,
    val detail: String,
    val timestamp: Long,
)
