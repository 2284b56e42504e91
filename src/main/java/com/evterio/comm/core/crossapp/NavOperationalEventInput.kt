package com.evterio.comm.core.crossapp

import kotlinx.serialization.Serializable

/**
 * One operational event.
 */
@Serializable
public data class NavOperationalEventInput(
    val eventId: String,
    val eventRevision: Long = 0,
    val eventType: String,
    val commandId: String? = null,
    val responseCode: String? = null,
    val senderUserId: String? = null,
    val senderDisplayName: String? = null,
    val teamId: String? = null,
    val groupId: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationRef: String? = null,
    val createdAtEpochMs: Long,
    val expiresAtEpochMs: Long? = null,
    val actionPayload: Map<String, String> = emptyMap(),
    val provenance: Map<String, String> = emptyMap(),
    val previewAllowed: Boolean = false,
    val safePreview: String? = null,
)
