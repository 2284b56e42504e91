/*
 * Holds one communication event as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.evterio.comm.core.crossapp

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields take their defaults, so only sourceObjectId, eventType and
 * createdAtEpochMs must be present.
 */
@Serializable
data class CommsActivityInput(
    val sourceObjectId: String,
    val eventRevision: Long = 0,
    val eventType: String,
    val senderUserId: String? = null,
    val senderDisplayName: String? = null,
    val conversationId: String? = null,
    val groupId: String? = null,
    val createdAtEpochMs: Long,
    val priority: CrossAppPriority = CrossAppPriority.NORMAL,
    val previewAllowed: Boolean = false,
    val safePreview: String? = null,
    val provenance: Map<String, String> = emptyMap(),
)
