/*
 * Models the entries of a chat timeline: messages, call events, trip invitations and contact SOS
 * alerts. Each entry exposes a timestamp and a key prefixed by its kind, so the same id from two
 * sources stays distinct, as in "message:7" and "call:7".
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.core.callhistory.CallHistoryItem
import com.evterio.comm.domain.model.Message
import java.time.Instant

sealed interface ChatTimelineItem {
    val timestamp: Long
    val stableKey: String

    data class MessageItem(
        val message: Message
    ) : ChatTimelineItem {
        override val timestamp: Long = message.timestamp
        override val stableKey: String = "message:${message.id}"
    }

    data class CallEvent(
        val call: CallHistoryItem
    ) : ChatTimelineItem {
        override val timestamp: Long = call.createdAt
        override val stableKey: String = "call:${call.callId}"
    }

    data class TripInvitation(
        val invite: RoamTripInvite
    ) : ChatTimelineItem {
        /**
         * Computed once, when the item is built. If lastSentAt is not an ISO-8601 instant,
         * Instant.parse throws and the timestamp falls back to 0, the epoch.
         */
        override val timestamp: Long = runCatching {
            Instant.parse(invite.lastSentAt).toEpochMilli()
        }.getOrDefault(0L)
        override val stableKey: String = "roam-card:${invite.tripId}"
    }

    data class ContactSos(
        val alert: ContactSosChatAlert
    ) : ChatTimelineItem {
        /**
         * Uses the same fallback to 0 when createdAt does not parse.
         */
        override val timestamp: Long = runCatching {
            Instant.parse(alert.createdAt).toEpochMilli()
        }.getOrDefault(0L)
        override val stableKey: String = "contact-sos:${alert.eventId}"
    }
}
