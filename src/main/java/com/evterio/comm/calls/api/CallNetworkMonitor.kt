/*
 * Exposes the latest NetworkSnapshot as a StateFlow that collectors can observe for changes.
 */
package com.evterio.comm.calls.api

import kotlinx.coroutines.flow.StateFlow

interface CallNetworkMonitor {
    val network: StateFlow<NetworkSnapshot>
}
