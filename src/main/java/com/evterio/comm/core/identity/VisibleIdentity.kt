package com.evterio.comm.core.identity

/**
 * User-visible identity cleanup: strips callsign prefixes from IDs and replaces the
 * legacy default user name.
 */
fun visibleAnonIncogId(value: String): String = CallsignRules.display(value)

/**
 * Only the legacy default, in any case, is replaced.
 */
fun visibleAnonIncogName(value: String): String = when {
    value.equals("InRange User", ignoreCase = true) -> "User"
    else -> value
}
