/*
 * Records coroutine exceptions left uncaught in the scope it is installed in, then marks the
 * realtime state Failed.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.model.RealtimeState
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class RealtimeExceptionHandler(
    private val manager: SupabaseRealtimeConnectionManager,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        manager.diagnostics.recordException("realtime_scope_uncaught", exception)
        manager._state.value = RealtimeState.Failed
    }
}
