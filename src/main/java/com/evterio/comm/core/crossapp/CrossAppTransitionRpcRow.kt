/*
 * Holds one cross-app transition RPC row for kotlinx.serialization, mapping snake_case serial
 * names onto properties; request_key may be missing and decodes as null, while disposition keeps
 * its own name.
 */
package com.evterio.comm.core.crossapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrossAppTransitionRpcRow(
    @SerialName("event_id") val eventId: String,
    @SerialName("canonical_owner") val canonicalOwner: String,
    val disposition: String,
    @SerialName("request_key") val requestKey: String? = null,
    @SerialName("projection_revision") val projectionRevision: Long,
    @SerialName("canonical_revision") val canonicalRevision: Long,
    @SerialName("notification_state") val notificationState: String,
)
