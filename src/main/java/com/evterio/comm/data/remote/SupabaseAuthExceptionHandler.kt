/*
 * As a coroutine context element keyed by CoroutineExceptionHandler, it passes each exception that
 * escapes an auth coroutine to the manager's diagnostics under one fixed category. It neither
 * rethrows the exception nor changes the auth state.
 */
package com.evterio.comm.data.remote

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Records failures that escape an auth coroutine.
 */
internal class SupabaseAuthExceptionHandler(
    private val manager: SupabaseAuthManager,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        manager.diagnostics.recordException(
            category = "auth_scope_uncaught",
            throwable = exception,
        )
    }
}
