package com.evterio.comm.core.navigation

/**
 * Turns a raw failure message into text fit for the user. Messages that name backend internals
 * (the hosted backend, its REST layer, RPC or SQL) are replaced with generic wording, so an
 * exception payload never reaches a snackbar or an inline error; any other message is shown as
 * it is. A blank message gets the generic wording too, so the user never sees an empty error.
 */
object UserMessageSanitizer {
    fun sanitize(raw: String): String {
        val text = raw.lowercase()
        return when {
            text.isBlank() -> GENERIC_FAILURE
            "supabase" in text || "postgrest" in text || "rpc" in text || "sql" in text -> GENERIC_FAILURE
            "backend" in text -> "Connection unavailable. Please try again."
            else -> raw
        }
    }

    private const val GENERIC_FAILURE = "Could not complete that action. Please try again."
}
