/*
 * Wraps one other user's id, serialized under the key other_user_id.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DirectConversationParams(
    @SerialName("other_user_id") val otherUserId: String,
)
