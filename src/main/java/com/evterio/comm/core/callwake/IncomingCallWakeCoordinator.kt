/*
 * Starts IncomingCallLifecycleService in the foreground for a call push wake event and reports
 * whether that start call went through. Any exception from the start is recorded and not thrown.
 * Only the first eight characters of the event and call IDs reach diagnostics.
 */
package com.evterio.comm.core.callwake

import android.content.Context

import androidx.core.content.ContextCompat

import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.push.PushWakeEvent

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class IncomingCallWakeCoordinator
    @Inject
    constructor(
        @param:ApplicationContext private val context: Context,
        private val diagnostics: SafeDiagnostics,
    ) {
        fun handle(event: PushWakeEvent.Call): Boolean {
            val intent = IncomingCallLifecycleService.createIntent(context, event)
            // runCatching turns a refused start, such as a blocked background foreground-service
            // launch, into a false return value.
            return runCatching {
                ContextCompat.startForegroundService(context, intent)
            }.onSuccess {
                diagnostics.record(
                    "PUSH_CALL",
                    "wake requested event=${event.eventId.take(8)} call=${event.callId.take(8)}",
                )
            }.onFailure { error ->
                diagnostics.recordException("PUSH_CALL_WAKE_START", error)
            }
                .isSuccess
        }
    }
