/*
 * Outcome of validate: the built event, or the first failing check's code.
 */
package com.evterio.comm.core.crossapp

sealed interface CrossAppSosIntakeResult {
    data class Accepted(val event: CrossAppEvent) : CrossAppSosIntakeResult
    data class Rejected(val code: String) : CrossAppSosIntakeResult
}
