/*
 * Decides whether a failure needs an auth refresh by keyword-matching the error and its causes.
 */
package com.evterio.comm.data.remote

internal object RealtimeFailurePolicy {
    // Walks up to six levels of the cause chain looking for auth-related hints.
    fun requiresAuthRefresh(error: Throwable): Boolean {
        var current: Throwable? = error
        for (attempt in 0 until 6) {
            if (current == null) return false
            val cls = current::class.java.simpleName
            val msg = current.message.orEmpty()
            // Lowercasing makes the matching case-insensitive; a null message leaves only the
            // class name.
            val summary = "$cls $msg".lowercase()
            // These are plain substring checks, so a message like "HTTP 401" or a class named
            // TokenExpiredException matches.
            if ("jwt" in summary || "token" in summary || "auth" in summary ||
                "unauthorized" in summary || "forbidden" in summary || "401" in summary || "403" in summary) {
                return true
            }
            current = current.cause
        }
        return false
    }
}
