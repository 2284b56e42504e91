/*
 * Turns a failed remote call's exception message into a RemoteResult.Failure that carries a stable
 * error code, a user-facing message and a retry flag. It gets these by matching keywords,
 * SQLSTATE-style codes and an extracted HTTP status against an ordered list of rules. The sanitize
 * helper masks credentials, JWT-like tokens and URLs in free text and caps its length. The object
 * keeps no state.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.RemoteResult

object SafeRemoteErrorMapper {
    /**
     * The stage is passed through unchanged. A null message counts as empty text, and empty text
     * matches no rule, so it yields REMOTE_REJECTED with retry off.
     */
    fun map(stage: String, throwable: Throwable): RemoteResult.Failure {
        val message = throwable.message.orEmpty()
        // Keyword checks use the lowercased copy, while numeric SQLSTATE checks such as "23505"
        // read the raw message.
        val lower = message.lowercase()
        // This picks the first PGRST code or five-character uppercase or digit token, so
        // "duplicate key (SQLSTATE 23505)" gives "23505".
        val code = Regex("""\b(PGRST\d+|[0-9A-Z]{5})\b""").find(message)?.value
        // This allows up to eight non-digit characters between the marker word and three digits,
        // so "HTTP 503" gives 503 and "statusCode: 401" gives 401.
        val status = Regex("""(?:status(?:Code)?|http|postgrest)[^0-9]{0,8}(\d{3})""", RegexOption.IGNORE_CASE)
            .find(message)?.groupValues?.getOrNull(1)?.toIntOrNull()
        // First matching rule wins, so the more specific checks come first.
        val (errorCode, safe, retryable) = when {
            "newer session active" in lower || "session_replaced" in lower || "session revoked" in lower ->
                Triple("SESSION_REPLACED", "This account was signed in on a newer device. This device has been signed out.", false)
            ("23505" in message || "duplicate key" in lower) &&
                ("callsign" in lower || "profiles_callsign" in lower || "callsign unavailable" in lower) ->
                Triple("DUPLICATE_CALLSIGN", "The AnonIncog ID is already in use", false)
            "23505" in message || "duplicate key" in lower ->
                Triple("UNIQUE_CONFLICT", "That request conflicts with existing data. Refresh and try again.", false)
            "23503" in message || "foreign key" in lower ->
                Triple("FOREIGN_KEY", "Required profile or membership is missing", false)
            "jwt" in lower || "token expired" in lower || "expired token" in lower || status == 401 ->
                Triple("SESSION_EXPIRED", "The authenticated session must be refreshed", true)
            "pgrst202" in lower || "could not find the function" in lower ->
                Triple("RPC_MISSING", "The service is being updated. Try again shortly.", true)
            "pgrst204" in lower || ("could not find" in lower && "column" in lower) ->
                Triple("SCHEMA_CACHE", "The service is updating. Try again shortly.", true)
            "23502" in message || "not-null constraint" in lower || "null value in column" in lower ->
                Triple("SCHEMA_NOT_NULL", "This action is temporarily unavailable. Try again shortly.", true)
            "trusted contact required" in lower || "group member is not trusted" in lower ->
                Triple("TRUST_REQUIRED", "Pair and trust every participant before creating or messaging this conversation", false)
            "trusted sender device required" in lower ->
                Triple("DEVICE_REGISTRATION_REQUIRED", "Securing this device for messaging", true)
            "envelope device unavailable" in lower ->
                Triple("DEVICE_SYNC_PENDING", "Refreshing secure devices for this conversation", true)
            "row-level security" in lower || "permission denied" in lower || "42501" in message || status == 403 ->
                Triple("RLS_DENIED", "Your account cannot complete this action yet", false)
            "serializationexception" in lower || "jsondecodingexception" in lower ||
                "unexpected json token" in lower || "failed to parse" in lower ||
                "serializer for class" in lower ->
                Triple("SERIALIZATION", "The service returned an invalid response. Please retry.", true)
            "timeout" in lower || "network" in lower || "unable to resolve" in lower || "connect" in lower ->
                Triple("NETWORK_UNAVAILABLE", "Connection unavailable. Your data remains on this device.", true)
            // This is reached only when no text rule matched, so a 503 whose message mentions
            // "timeout" is reported as NETWORK_UNAVAILABLE instead.
            status != null && status >= 500 ->
                Triple("SERVER_ERROR", "The service is temporarily unavailable", true)
            else -> Triple("REMOTE_REJECTED", "The action could not be completed", false)
        }
        return RemoteResult.Failure(errorCode, safe, retryable, stage, errorCode, status, code)
    }

    // Raw JSON bodies are never shown; other text has tokens, keys and URLs masked.
    internal fun sanitize(value: String): String {
        val trimmed = value.trim()
        // The JSON test uses the trimmed text, but masking below works on the untrimmed value.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) return "Remote service error"
        // Key-value masking runs before token masking, so "Authorization: Bearer eyJabc" becomes
        // "Authorization=[redacted] [redacted]". Tabs and newlines are collapsed to single spaces
        // before the result is cut to 240 characters.
        return value
            .replace(Regex("""(?i)(access_token|refresh_token|apikey|authorization|bearer)\s*[:=]?\s*[^, }]+"""), "$1=[redacted]")
            .replace(Regex("""sb_[A-Za-z0-9_\-]+"""), "[redacted]")
            .replace(Regex("""eyJ[A-Za-z0-9_\-.]+"""), "[redacted]")
            .replace(Regex("""https?://[^\s,}\]]+""", RegexOption.IGNORE_CASE), "[redacted-url]")
            .replace(Regex("[\\r\\n\\t]+"), " ")
            .take(240)
    }
}
