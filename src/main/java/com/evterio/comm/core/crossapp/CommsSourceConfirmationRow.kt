package com.evterio.comm.core.crossapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Maps snake_case keys such as result_code; internal, since SupabaseCommsCrossAppSourceBackend
 * decodes it.
 */
@Serializable
internal data class CommsSourceConfirmationRow(
    val outcome: String,
    @SerialName("result_code")
    val resultCode: String,
    @SerialName("canonical_revision")
    val canonicalRevision: Long,
    @SerialName("projection_revision")
    val projectionRevision: Long,
)
