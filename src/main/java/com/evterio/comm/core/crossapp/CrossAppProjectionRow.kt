/*
 * Holds one event row passed between apps as a serializable value, mapping snake_case JSON keys
 * onto Kotlin properties through SerialName. It carries the source and destination apps, event
 * type, optional conversation, team, group and location references, four revision counters,
 * notification state and the projected opened, read, acknowledged, resolved and consumed times.
 * All times stay plain strings and are never parsed here.
 */
package com.evterio.comm.core.crossapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding fails if any of the seven fields without defaults is missing: event_id,
 * source_event_ref, source_app, original_source_app, destination_app, event_type or created_at.
 * Every other key may be absent. For example, a record with only those seven keys gets priority
 * "normal", notification_state "pending", all four revisions set to 0, empty action_payload and
 * provenance, and preview_allowed false.
 */
@Serializable
data class CrossAppProjectionRow(
    @SerialName("event_id") val eventId: String,
    @SerialName("source_event_ref") val sourceEventRef: String,
    @SerialName("source_app") val sourceApp: String,
    @SerialName("original_source_app") val originalSourceApp: String,
    @SerialName("destination_app") val destinationApp: String,
    @SerialName("event_type") val eventType: String,
    @SerialName("sender_user_id") val senderUserId: String? = null,
    @SerialName("conversation_ref") val conversationRef: String? = null,
    @SerialName("team_ref") val teamRef: String? = null,
    @SerialName("group_ref") val groupRef: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerialName("location_ref") val locationRef: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("expires_at") val expiresAt: String? = null,
    val priority: String = "normal",
    @SerialName("deep_link") val deepLink: String? = null,
    @SerialName("event_revision") val eventRevision: Long = 0,
    @SerialName("canonical_revision") val canonicalRevision: Long = 0,
    @SerialName("projection_revision") val projectionRevision: Long = 0,
    @SerialName("last_reconciled_canonical_revision") val lastReconciledCanonicalRevision: Long = 0,
    @SerialName("notification_state") val notificationState: String = "pending",
    @SerialName("notification_dismissed_at") val notificationDismissedAt: String? = null,
    @SerialName("projected_opened_at") val openedAt: String? = null,
    @SerialName("projected_read_at") val readAt: String? = null,
    @SerialName("projected_acknowledged_at") val acknowledgedAt: String? = null,
    @SerialName("projected_resolved_at") val resolvedAt: String? = null,
    @SerialName("projected_consumed_at") val consumedAt: String? = null,
    @SerialName("action_payload") val actionPayload: JsonObject = JsonObject(emptyMap()),
    val provenance: JsonObject = JsonObject(emptyMap()),
    @SerialName("relay_history") val relayHistory: List<String> = emptyList(),
    @SerialName("preview_allowed") val previewAllowed: Boolean = false,
    @SerialName("safe_preview") val safePreview: String? = null,
)
