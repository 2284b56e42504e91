/*
 * Reducer outcome: either the next snapshot, or the current one with the rejected event and a
 * reason.
 */
package com.evterio.comm.calls.state

sealed interface TransitionResult {
    data class Accepted(val snapshot: CallSnapshot) : TransitionResult
    data class Rejected(val current: CallSnapshot, val event: CallEvent, val reason: String) : TransitionResult
}
