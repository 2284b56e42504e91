/*
 * One diagnostic record: a Long timestamp, an event label and string key-value fields.
 */
package com.evterio.comm.calls.diagnostics

data class CallDiagnosticEntry(
    val atEpochMs: Long,
    val event: String,
    val fields: Map<String, String>,
)
