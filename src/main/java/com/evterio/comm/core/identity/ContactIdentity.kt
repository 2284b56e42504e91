/*
 * Chooses the labels shown for contacts and the local user, skipping values that look like backend
 * identifiers or ANON- prefixed callsigns. Each label walks a fixed preference list through
 * firstUseful, which trims the candidates and returns the first non-blank one. searchText combines
 * the primary label with the raw name fields. matches compares raw identifiers rather than display
 * labels.
 */
package com.evterio.comm.core.identity

import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.LocalIdentity
import java.util.Locale

/**
 * Shared display-identity rules for local AnonIncog Comms contacts.
 *
 * The visible primary label prefers the private nickname, then the display name, then a
 * readable callsign, and finally falls back to a non-identifying placeholder so values that
 * look like backend IDs are never shown.
 */
object ContactIdentity {
    /**
     * The default name AnonIncog User counts as missing, so a contact with only that name and an
     * ANON- callsign gets Unnamed contact.
     */
    fun primary(contact: InRangeContact): String = firstUseful(
        contact.privateNickname,
        contact.displayName.takeUnless { it.equals("AnonIncog User", true) },
        contact.callsign.humanReadable(),
        "Unnamed contact",
    )

    fun secondary(contact: InRangeContact): String {
        val primary = primary(contact)
        // Only a readable callsign can appear here, and it is dropped when it equals the primary
        // label case-insensitively, which leaves an empty string.
        val backendCallsign = contact.callsign.humanReadable()
        return listOf(backendCallsign)
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.equals(primary, ignoreCase = true) }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .take(2)
            .joinToString(" · ")
    }

    fun searchText(contact: InRangeContact): String = listOf(
        primary(contact),
        contact.privateNickname,
        contact.displayName,
        contact.callsign.humanReadable(),
    ).joinToString(" ")

    /**
     * Does a trimmed, case-insensitive exact match against the non-null identifiers among the
     * four. A blank input never matches.
     */
    fun matches(contact: InRangeContact, rawIdentity: String?): Boolean {
        val identity = rawIdentity?.trim().orEmpty()
        if (identity.isBlank()) return false
        return listOf(contact.id, contact.remoteUserId, contact.anonId, contact.callsign)
            .filterNotNull()
            .any { it.trim().equals(identity, ignoreCase = true) }
    }
    fun messageSender(rawIdentity: String?): String {
        val identity = rawIdentity?.trim().orEmpty()
        return identity.takeIf {
            it.isNotBlank() && !it.looksLikeBackendId() && !it.startsWith("ANON-", ignoreCase = true)
        } ?: "Unnamed contact"
    }

    fun shortId(value: String): String = "Unnamed contact"

    fun self(identity: LocalIdentity?): String = firstUseful(
        identity?.displayName?.takeUnless { it.equals("AnonIncog User", true) },
        identity?.remoteCallsign.humanReadable(),
        identity?.callsign.humanReadable(),
        "AnonIncog account",
    )

    /**
     * True for a 36-character value with four hyphens, the UUID layout, or for a value that has 24
     * or more letters or digits once its hyphens are removed.
     */
    private fun String.looksLikeBackendId(): Boolean {
        val compact = replace("-", "")
        return length == 36 && count { it == '-' } == 4 || compact.length >= 24 && compact.all { it.isLetterOrDigit() }
    }

    private fun String?.humanReadable(): String = this
        ?.trim()
        ?.takeUnless { it.startsWith("ANON-", ignoreCase = true) || it.looksLikeBackendId() }
        .orEmpty()

    private fun firstUseful(vararg values: String?): String = values
        .asSequence()
        .map { it?.trim().orEmpty() }
        .firstOrNull { it.isNotBlank() }
        ?: "Unnamed contact"
}
