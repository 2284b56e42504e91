package com.evterio.comm.feature.emergency

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The caller's community SOS state, the first row of get_community_sos_state. A missing row reads
 * as reception off and no active event.
 */
@Serializable
data class SharedSosStateRow(
    @SerialName("receive_enabled") val receiveEnabled: Boolean = false,
    @SerialName("active_event_id") val activeEventId: String? = null,
)
