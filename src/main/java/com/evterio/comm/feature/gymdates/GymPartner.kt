/*
 * Serializable record of one participant in a GymDate's participants list.
 */
package com.evterio.comm.feature.gymdates

import kotlinx.serialization.Serializable

@Serializable
data class GymPartner(
    val user_id: String,
    val name: String,
    val status: String
)
