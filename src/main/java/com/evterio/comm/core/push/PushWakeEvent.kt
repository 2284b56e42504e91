/*
 * Turns a push payload's string map into a typed wake event. parse reads the event type and id,
 * accepting either of two key names for each. It rejects the whole payload unless the id matches a
 * UUID pattern, clamps the version, then picks a subtype by type name. Optional fields that fail
 * validation become null or a default rather than failing the parse. A call whose call id is not
 * UUID-like is the exception: it yields no event.
 */
package com.evterio.comm.core.push

sealed interface PushWakeEvent {
    val eventId: String
    val version: Int

    data class Message(
        override val eventId: String,
        val conversationId: String?,
        override val version: Int,
        /** User the push is addressed to, when the payload names one. */
        val recipientUserId: String? = null
    ) : PushWakeEvent

    data class Call(
        override val eventId: String,
        val callId: String,
        val sessionId: String?,
        val callType: String?,
        val senderUserId: String?,
        val senderDeviceId: String?,
        val recipientUserId: String?,
        val recipientDeviceId: String?,
        override val version: Int,
        /** INVITE | END | TIMEOUT | REJECT | BUSY — defaults to INVITE */
        val callAction: String = "INVITE",
        /** Caller label, at most 48 characters */
        val senderDisplayName: String? = null,
        val missedForRecipient: Boolean = false
    ) : PushWakeEvent

    data class Pairing(
        override val eventId: String,
        override val version: Int
    ) : PushWakeEvent

    data class AiMessage(
        override val eventId: String,
        val aiMessageId: String,
        override val version: Int
    ) : PushWakeEvent

    /**
     * Text fields are trimmed and truncated in parse: the version name to 40 characters and the
     * release notes to 3,000. A version code is kept only if it is positive.
     */
    data class AppUpdate(
        override val eventId: String,
        val versionName: String?,
        val versionCode: Long?,
        val releaseNotes: String?,
        override val version: Int
    ) : PushWakeEvent

    companion object {
        /** Returns null for unknown event types or ids that don't look like UUIDs. */
        fun parse(data: Map<String, String>): PushWakeEvent? {
            // "event_type" wins over "kind". A missing type becomes the empty string, which
            // matches no branch below, so parse returns null.
            val eventType = (data["event_type"] ?: data["kind"])?.trim()?.lowercase().orEmpty()
            val eventId = (data["event_id"] ?: data["message_id"])?.trim().orEmpty()
            // This check runs before the type is looked at, so a bad id rejects every kind of
            // event.
            if (!eventId.uuidLike()) return null
            // Out-of-range versions are clamped rather than rejected: "42" becomes 10 and "0"
            // becomes 1. A missing or non-numeric value becomes 1.
            val version = (data["v"] ?: data["version"])?.toIntOrNull()?.coerceIn(1, 10) ?: 1
            // Most types accept two names. Message also reads a camelCase recipient key. AiMessage
            // falls back to the event id when ai_message_id is absent or not UUID-like.
            return when (eventType) {
                "message" -> Message(
                    eventId = eventId,
                    conversationId = data["conversation_id"]?.trim()?.takeIf { it.uuidLike() },
                    version = version,
                    recipientUserId = (data["recipient_user_id"] ?: data["recipientUserId"])
                        ?.trim()
                        ?.takeIf { it.uuidLike() }
                )
                "incoming_call", "call" -> {
                    val callId = data["call_id"]?.trim().orEmpty()
                    // A valid event id is not enough here: without a UUID-like call id the whole
                    // call event is dropped.
                    if (!callId.uuidLike()) null
                    else {
                        // A blank or missing action becomes INVITE. Unrecognised actions, such as
                        // "RING", also fall back to INVITE in the set check below.
                        // missed_for_recipient is true only for "1", "true" or "yes", in any case.
                        val act = data["call_action"]?.trim()?.uppercase().orEmpty().ifBlank { "INVITE" }
                        Call(
                            eventId = eventId,
                            callId = callId,
                            sessionId = data["session_id"]?.trim()?.takeIf { it.uuidLike() },
                            callType = data["call_type"]?.trim()?.uppercase()?.takeIf {
                                // Only these two values survive, so "audio" gives a null call
                                // type.
                                it == "VOICE" || it == "VIDEO"
                            },
                            senderUserId = data["sender_user_id"]?.trim()?.takeIf { it.uuidLike() },
                            senderDeviceId = data["sender_device_id"]?.trim()?.takeIf { it.uuidLike() },
                            recipientUserId = data["recipient_user_id"]?.trim()?.takeIf { it.uuidLike() },
                            recipientDeviceId = data["recipient_device_id"]?.trim()?.takeIf { it.uuidLike() },
                            version = version,
                            callAction = if (act in setOf("INVITE", "END", "TIMEOUT", "REJECT", "BUSY")) act else "INVITE",
                            senderDisplayName = data["sender_display_name"]?.trim()?.takeIf { it.isNotBlank() }?.take(48),
                            missedForRecipient = data["missed_for_recipient"]?.trim()?.lowercase()
                                ?.let { it == "1" || it == "true" || it == "yes" } ?: false
                        )
                    }
                }
                "pairing", "connection_request" -> Pairing(eventId, version)
                "owner_ai_message", "ai_message" -> AiMessage(
                    eventId = eventId,
                    aiMessageId = data["ai_message_id"]?.trim()?.takeIf { it.uuidLike() } ?: eventId,
                    version = version
                )
                "update_available", "app_update" -> AppUpdate(
                    eventId = eventId,
                    versionName = data["version_name"]?.trim()?.takeIf { it.isNotBlank() }?.take(40),
                    versionCode = data["version_code"]?.toLongOrNull()?.takeIf { it > 0L },
                    releaseNotes = data["release_notes"]?.trim()?.takeIf { it.isNotBlank() }?.take(3_000),
                    version = version
                )
                else -> null
            }
        }

        /**
         * Requires 8-4-4-4-12 hex groups, with 1 to 5 as the first digit of the third group and 8,
         * 9, a or b as the first digit of the fourth. For example, "…-4abc-9def-…" passes, while
         * "…-6abc-9def-…" fails.
         */
        private fun String.uuidLike(): Boolean = matches(
            Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")
        )
    }
}
