/*
 * Holds the reply to redeeming a pairing code.
 */
package com.evterio.comm.domain.repository

data class PairingCodeRedemption(
    val success: Boolean,
    val status: String,
    val targetUserId: String?,
    val displayName: String?,
    val callsign: String?,
    val requestId: String?,
    val expiresAt: Long?,
    val message: String?
) {
    /**
     * Returns null for a null or blank displayName; otherwise it trims the name and uses the
     * trimmed callsign, or an empty one.
     */
    fun publicPersonOrNull(): PublicPerson? =
        displayName?.trim().orEmpty()
            .takeIf { it.isNotBlank() }
            ?.let { PublicPerson(displayName = it, callsign = callsign?.trim().orEmpty()) }
}
