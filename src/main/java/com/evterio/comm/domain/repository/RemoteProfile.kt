/*
 * Value holding a user's callsign and display name; updatedAt defaults to null.
 */
package com.evterio.comm.domain.repository

data class RemoteProfile(
    val userId: String,
    val callsign: String,
    val displayName: String,
    val updatedAt: String? = null,
)
