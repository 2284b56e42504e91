/*
 * Serializable row mapping conversation_id and group_kind; group_kind falls back to "group" when
 * absent.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CommunityConversationLinkRow(
    @SerialName("conversation_id")
    val conversationId: String,
    @SerialName("group_kind")
    val groupKind: String = "group"
)
