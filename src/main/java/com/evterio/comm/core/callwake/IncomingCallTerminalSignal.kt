/*
 * Publishes call IDs as a hot stream: replay of one hands late collectors the latest ID, tryEmit
 * never suspends, and blank IDs are ignored.
 */
package com.evterio.comm.core.callwake

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal object IncomingCallTerminalSignal {
    private val mutableCallIds = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 8)
    val callIds: SharedFlow<String> = mutableCallIds.asSharedFlow()

    fun publish(callId: String) {
        if (callId.isNotBlank()) mutableCallIds.tryEmit(callId)
    }
}
