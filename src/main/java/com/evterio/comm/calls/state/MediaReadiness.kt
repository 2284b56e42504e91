package com.evterio.comm.calls.state

/**
 * Flags are set independently in any order. A transport loss clears only the ICE, DTLS and media
 * flags.
 */
data class MediaReadiness(
    val accepted: Boolean = false,
    val localSdpInstalled: Boolean = false,
    val remoteSdpInstalled: Boolean = false,
    val iceConnected: Boolean = false,
    val dtlsReady: Boolean = false,
    val mediaActive: Boolean = false,
) {
    /** True only once every negotiation and media step has completed. */
    val connected: Boolean
        get() = accepted && localSdpInstalled && remoteSdpInstalled && iceConnected && dtlsReady && mediaActive
}
