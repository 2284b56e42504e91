/*
 * Turns a failure thrown during a pairing stage into a RemoteResult.Failure by searching the
 * lowercased messages of the throwable and its causes for known phrases. Each recognized phrase
 * yields a fixed code, category and message, with the caller's stage passed through unchanged.
 * Anything unmatched goes to SafeRemoteErrorMapper with the original throwable.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.RemoteResult

object PairingRemoteErrorMapper {
    fun map(stage: String, throwable: Throwable): RemoteResult.Failure {
        // Joins the messages of up to five throwables in the cause chain.
        val text = buildString {
            var current: Throwable? = throwable
            var steps = 0
            // The step cap also ends the walk if a cause chain loops back on itself; a null
            // message adds nothing but still gets a separating space.
            while (current != null && steps < 5) {
                if (isNotEmpty()) append(' ')
                append(current.message.orEmpty())
                current = current.cause
                steps += 1
            }
        }.lowercase()

        // Branches are tried in order, so text holding several phrases takes the first match;
        // "authentication required: profile required" maps to PAIRING_PROFILE_REQUIRED.
        return when {
            // Unlike the other matched branches this one is not retryable; stage
            // PAIRING_CODE_CREATE gets the wording about new codes, and every other stage gets the
            // wording about attempts.
            text.contains("pairing code rate limit") -> RemoteResult.Failure(
                code = "PAIRING_CODE_RATE_LIMIT",
                message = if (stage == "PAIRING_CODE_CREATE") {
                    "Too many new pairing codes were created recently. Try again later."
                } else {
                    "Too many pairing attempts were made recently. Try again later."
                },
                retryable = false,
                stage = stage,
                category = "RATE_LIMIT",
            )

            text.contains("registered device required") -> RemoteResult.Failure(
                code = "PAIRING_DEVICE_REQUIRED",
                message = "Secure device setup needs to be refreshed.",
                retryable = true,
                stage = stage,
                category = "DEVICE_REQUIRED",
            )

            text.contains("profile required") -> RemoteResult.Failure(
                code = "PAIRING_PROFILE_REQUIRED",
                message = "Profile synchronization is still finishing. Reconnect and retry.",
                retryable = true,
                stage = stage,
                category = "PROFILE_REQUIRED",
            )

            text.contains("authentication required") -> RemoteResult.Failure(
                code = "AUTH_REQUIRED",
                message = "Reconnect and retry.",
                retryable = true,
                stage = stage,
                category = "AUTH_REQUIRED",
            )

            // Both word forms need to appear for the second test, so a message with "digest" alone
            // falls through to the later branches.
            text.contains("gen_random_bytes") ||
                (text.contains("digest") && text.contains("does not exist")) -> RemoteResult.Failure(
                code = "PAIRING_CRYPTO_UNAVAILABLE",
                message = "Secure pairing is temporarily unavailable. Try again shortly.",
                retryable = true,
                stage = stage,
                category = "SERVER_CRYPTO",
            )

            else -> SafeRemoteErrorMapper.map(stage, throwable)
        }
    }
}
