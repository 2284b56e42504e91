/*
 * Treats a session as fresh only when more than 120 seconds remain before expiry; a null expiry
 * never counts.
 */
package com.evterio.comm.data.remote

object OnlineSessionPolicy {
    const val MIN_FRESH_TTL_SECONDS = 120L

    fun isFresh(expiresAtEpochSeconds: Long?, nowEpochSeconds: Long): Boolean {
        // At now 1000, an expiry of 1121 passes but 1120 fails.
        return expiresAtEpochSeconds != null &&
            expiresAtEpochSeconds - nowEpochSeconds > MIN_FRESH_TTL_SECONDS
    }
}
