/*
 * Pairs ICE servers with whether media is limited to relay candidates.
 */
package com.evterio.comm.calls.media

import com.evterio.comm.calls.api.IceServerConfig

data class CallIcePolicy(
    val servers: List<IceServerConfig>,
    val relayOnly: Boolean = false,
)
