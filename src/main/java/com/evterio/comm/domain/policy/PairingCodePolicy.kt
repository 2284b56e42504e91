/*
 * Reports what blocks pairing codes, normalizes typed codes into the four-dash-four form, checks
 * them against the fixed alphabet and the expiry time, and reports the whole seconds left.
 */
package com.evterio.comm.domain.policy

import com.evterio.comm.domain.repository.BackendStatus
import java.util.Locale
import kotlin.ranges.coerceAtLeast

object PairingCodePolicy {
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val canonicalPattern = Regex("^[$ALPHABET]{4}-[$ALPHABET]{4}$")

    fun blockingReason(backend: BackendStatus): String? = when {
        !backend.configured -> "Connection setup is incomplete"
        !backend.authenticated -> "Signing in"
        !backend.profileSynced -> "Syncing profile"
        !backend.deviceRegistered -> "Securing this device"
        else -> null
    }

    fun normalizeInput(value: String): String {
        // Drops separators, uppercases with the root locale and keeps eight characters. E.g.
        // "ab1c-d2ef9" becomes "AB1CD2EF" and is returned as "AB1C-D2EF".
        val compact = value.filter(Char::isLetterOrDigit).uppercase(Locale.ROOT).take(8)
        return if (compact.length > 4) "${compact.take(4)}-${compact.drop(4)}" else compact
    }

    fun inputError(value: String): String? =
        if (canonicalPattern.matches(normalizeInput(value))) null else "Check the code and try again."

    /**
     * Clamps at zero, then truncates, so 2,500 ms left gives 2.
     */
    fun secondsRemaining(expiresAt: Long, now: Long): Long = ((expiresAt - now).coerceAtLeast(0L)) / 1000L
    fun isValid(code: String, expiresAt: Long, now: Long): Boolean =
        canonicalPattern.matches(normalizeInput(code)) && expiresAt > now
}
