/*
 * A PIN must be exactly six digits. A pattern is dash-separated node indices 0 to 8, with at least
 * four nodes and none repeated.
 */
package com.evterio.comm.core.security

object LockCredentialPolicy {
    fun validPin(code: String): Boolean = code.length == 6 && code.all(Char::isDigit)

    /**
     * Non-numeric pieces are dropped, so "1-x-2" yields [1, 2].
     */
    fun patternNodes(pattern: String): List<Int> =
        pattern.split("-").mapNotNull(String::toIntOrNull)

    fun validPattern(pattern: String): Boolean {
        val nodes = patternNodes(pattern)
        return nodes.size >= 4 && nodes.size == nodes.distinct().size && nodes.all { it in 0..8 }
    }
}
