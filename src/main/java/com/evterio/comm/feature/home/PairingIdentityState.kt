/*
 * A closed set of pairing identity states, all singletons except Error, which carries a message,
 * so a when over them can be exhaustive.
 */
package com.evterio.comm.feature.home

internal sealed interface PairingIdentityState {
    data object Ready : PairingIdentityState
    data object Connecting : PairingIdentityState
    data object RegisteringDevice : PairingIdentityState
    data object SynchronizingProfile : PairingIdentityState
    data object GeneratingQr : PairingIdentityState
    data class Error(val message: String) : PairingIdentityState
    data object Offline : PairingIdentityState
}
