/*
 * Serializable contact update alert; the JSON keys update_id, author_user_id and created_at map to
 * the properties, and own keeps its name.
 */
package com.evterio.comm.feature.alerts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
private data class ContactUpdateAlert(
    @SerialName("update_id") val id: String,
    @SerialName("author_user_id") val authorUserId: String,
    @SerialName("created_at") val createdAt: String,
    val own: Boolean,
)
