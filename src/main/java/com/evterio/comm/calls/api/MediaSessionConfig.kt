/*
 * Holds per-session media setup: the ids, the ICE servers, and a relay-only flag that is off by
 * default.
 */
package com.evterio.comm.calls.api

data class MediaSessionConfig(
    val callId: String,
    val sessionId: String,
    val iceServers: List<IceServerConfig>,
    val relayOnly: Boolean = false,
)
