/*
 * Returns an error code for a pairing request. Self-pairing is checked first, then an existing
 * trust, then a pending request.
 */
package com.evterio.comm.domain.policy

object PairingRequestPolicy {
    fun error(
        currentUserId: String,
        targetUserId: String,
        hasPending: Boolean,
        alreadyTrusted: Boolean,
    ): String? = when {
        currentUserId == targetUserId -> "SELF_PAIRING"
        alreadyTrusted -> "CONTACT_DUPLICATE"
        hasPending -> "PAIRING_DUPLICATE"
        else -> null
    }
}
