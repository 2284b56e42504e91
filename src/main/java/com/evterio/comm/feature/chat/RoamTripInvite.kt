/*
 * Holds one trip invite row decoded from JSON, mapping snake_case wire keys to camelCase
 * properties; destination may be missing from the payload, while every other field must be
 * present.
 */
package com.evterio.comm.feature.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * lastSentAt stays a raw string, so any ordering by it compares text, not parsed times.
 */
@Serializable
data class RoamTripInvite(
    @SerialName("trip_id")
    val tripId: String,
    @SerialName("sender_user_id")
    val senderUserId: String,
    @SerialName("recipient_user_id")
    val recipientUserId: String,
    @SerialName("peer_user_id")
    val peerUserId: String,
    @SerialName("inviter_name")
    val inviterName: String,
    @SerialName("trip_name")
    val tripName: String,
    val destination: String = "",
    @SerialName("last_sent_at")
    val lastSentAt: String,
    val outgoing: Boolean,
    @SerialName("join_url")
    val joinUrl: String,
)
