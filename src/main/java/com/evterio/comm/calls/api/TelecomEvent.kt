/*
 * Sealed set of telecom events, so a when over TelecomEvent can be exhaustive without an else
 * branch.
 */
package com.evterio.comm.calls.api

/**
 * Normalized telecom events.
 */
sealed interface TelecomEvent {
    data object Answer : TelecomEvent
    data object Reject : TelecomEvent
    data object Disconnect : TelecomEvent
    data class EndpointChanged(val endpoint: CallAudioEndpoint) : TelecomEvent
}
