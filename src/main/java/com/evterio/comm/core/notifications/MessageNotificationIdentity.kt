package com.evterio.comm.core.notifications

/**
 * Stable notification ids for message alerts: one per remote conversation,
 * plus the legacy per-event wake range.
 */
object MessageNotificationIdentity {
    const val LEGACY_WAKE_BASE = 510_000
    const val LEGACY_WAKE_SPAN = 0x0FFF_FFFF
    private const val CONVERSATION_BASE = 0x4000_0000

    fun forConversation(remoteConversationId: String): Int {
        require(remoteConversationId.isNotBlank()) { "remote conversation id required" }
        // Bit 30 over a 28-bit hash keeps ids in 0x4000_0000..0x4FFF_FFFF, clear of the legacy
        // range that ends at 268,945,455.
        return CONVERSATION_BASE or (remoteConversationId.hashCode() and 0x0FFF_FFFF)
    }

    fun legacyForEvent(eventId: String): Int =
        LEGACY_WAKE_BASE + (eventId.hashCode() and LEGACY_WAKE_SPAN)

    fun isLegacyWake(id: Int): Boolean = id in LEGACY_WAKE_BASE until (LEGACY_WAKE_BASE + LEGACY_WAKE_SPAN + 1)
}
