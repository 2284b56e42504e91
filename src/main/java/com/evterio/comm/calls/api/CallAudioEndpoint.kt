/*
 * One selectable audio route for a call: its id, kind and display label.
 */
package com.evterio.comm.calls.api

data class CallAudioEndpoint(
    val id: String,
    val type: CallAudioEndpointType,
    val label: String,
)
