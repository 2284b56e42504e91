/*
 * Turns user-entered callsigns into an uppercase canonical form and decides whether one is
 * acceptable, returning a message for the first failed check or null.
 */
package com.evterio.comm.core.identity

object CallsignRules {
    private val reserved = setOf("ADMIN", "SUPPORT", "HELP", "SYSTEM", "ANONINCOG", "NULL", "MEMBER")
    private val blockedFragments = setOf("FUCK", "SHIT", "NAZI")

    /**
     * Uppercases, strips one leading prefix, removes characters outside A-Z, 0-9, _ and -, then
     * keeps 20. For example " anon-bob!7 " becomes BOB7.
     */
    fun normalize(value: String): String = value.trim().uppercase()
        .replace(Regex("^(ANON-|AI-|IR-)", RegexOption.IGNORE_CASE), "")
        .replace(Regex("[^A-Z0-9_-]"), "")
        .take(20)

    fun display(value: String): String = value.trim().replace(Regex("^(ANON-|AI-|IR-)", RegexOption.IGNORE_CASE), "")

    /**
     * Checks run on the normalized value, so "a!" fails on length because it becomes A. Reserved
     * names must match exactly, while blocked fragments match anywhere.
     */
    fun validationError(value: String): String? {
        val clean = normalize(value)
        return when {
            clean.length !in 2..20 -> "Callsign must be 2–20 characters"
            !clean.matches(Regex("[A-Z0-9_-]+")) -> "Use letters, numbers, _ or - only"
            clean in reserved -> "That callsign is unavailable"
            blockedFragments.any { clean.contains(it) } -> "That callsign is unavailable"
            else -> null
        }
    }
}
