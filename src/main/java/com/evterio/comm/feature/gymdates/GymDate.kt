package com.evterio.comm.feature.gymdates

import kotlinx.serialization.Serializable

// 운동 약속
@Serializable
data class GymDate(
    val id: String,
    val title: String,
    val place: String = "",
    val scheduled_at: String? = null,
    val host_name: String,
    val status: String,
    val invite_status: String,
    val participants: List<GymPartner> = emptyList()
)
