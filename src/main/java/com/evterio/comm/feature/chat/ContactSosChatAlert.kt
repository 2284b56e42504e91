package com.evterio.comm.feature.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Row of list_my_comms_contact_sos_chat_v1: an SOS exchanged with a contact. Times are ISO-8601
 * strings as the server sends them; outgoing is true for an SOS this account sent.
 */
@Serializable
data class ContactSosChatAlert(
    @SerialName("event_id")
    val eventId: String,
    @SerialName("peer_user_id")
    val peerUserId: String,
    val outgoing: Boolean = false,
    @SerialName("created_at")
    val createdAt: String,
    @SerialName("expires_at")
    val expiresAt: String,
    @SerialName("cancelled_at")
    val cancelledAt: String? = null,
    @SerialName("sender_callsign")
    val senderCallsign: String = "",
    val category: String? = null,
    @SerialName("sub_option")
    val subOption: String? = null,
    val message: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
