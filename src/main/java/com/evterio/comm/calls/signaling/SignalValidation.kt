/*
 * Result of checking an incoming signal: either accepted, or rejected with one enum reason naming
 * the failed check.
 */
package com.evterio.comm.calls.signaling

sealed interface SignalValidation {
    /**
     * A singleton object, since acceptance carries no data.
     */
    data object Accepted : SignalValidation
    data class Rejected(val reason: Reason) : SignalValidation

    enum class Reason {
        UNSUPPORTED_PROTOCOL,
        EXPIRED,
        CREATED_IN_FUTURE,
        DUPLICATE_MESSAGE,
        STALE_SESSION,
        WRONG_CALL,
        REPLAYED_SEQUENCE,
        SEQUENCE_TOO_OLD,
        INVALID_SEQUENCE,
    }
}
