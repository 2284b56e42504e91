/*
 * Exposes the current call snapshot as a StateFlow and accepts CallEvents through submit, which
 * returns a TransitionResult for each event.
 */
package com.evterio.comm.calls.api

import com.evterio.comm.calls.state.CallEvent
import com.evterio.comm.calls.state.CallSnapshot
import com.evterio.comm.calls.state.TransitionResult

import kotlinx.coroutines.flow.StateFlow

interface CallEngine {
    val state: StateFlow<CallSnapshot>

    suspend fun submit(event: CallEvent): TransitionResult
}
