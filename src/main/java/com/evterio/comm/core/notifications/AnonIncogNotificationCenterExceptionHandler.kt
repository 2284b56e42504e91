/*
 * Records every uncaught coroutine exception that reaches this handler in the notification
 * center's diagnostics, under one fixed category; the caller supplies the context key.
 */
package com.evterio.comm.core.notifications

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class AnonIncogNotificationCenterExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val center: AnonIncogNotificationCenter,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The coroutine context is ignored; only the exception is recorded.
        center.diagnostics.recordException(
            category = "notification_scope_uncaught",
            throwable = exception,
        )
    }
}
