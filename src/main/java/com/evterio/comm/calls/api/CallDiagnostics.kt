/*
 * Records named events with an optional call id and string fields, and looks up a per-call
 * snapshot, which may be null.
 */
package com.evterio.comm.calls.api

import com.evterio.comm.calls.diagnostics.CallDiagnosticSnapshot

interface CallDiagnostics {
    fun record(event: String, callId: String?, fields: Map<String, String> = emptyMap())
    fun snapshot(callId: String): CallDiagnosticSnapshot?
}
