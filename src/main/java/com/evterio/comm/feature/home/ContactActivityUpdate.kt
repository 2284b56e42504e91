/*
 * Carries one contact activity record decoded from JSON by kotlinx.serialization, mapping
 * snake_case keys onto Kotlin properties.
 */
package com.evterio.comm.feature.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only activity_id and author_user_id must be present; any other missing key decodes as an empty
 * string.
 */
@Serializable
data class ContactActivityUpdate(
    @SerialName("activity_id") val id: String,
    @SerialName("author_user_id") val authorUserId: String,
    @SerialName("author_display_name") val authorDisplayName: String = "",
    @SerialName("author_callsign") val authorCallsign: String = "",
    val kind: String = "",
    val body: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
