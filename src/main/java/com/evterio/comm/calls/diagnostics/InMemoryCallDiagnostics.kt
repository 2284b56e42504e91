/*
 * Keeps call diagnostics in memory, per call id. record drops events that have no call id, removes
 * fields whose keys look sensitive, adds a timestamped entry to a capped list and rebuilds the
 * call's snapshot with a copy of that list. MEDIA_STATS events also set candidate types, relay use
 * and packet counts. update can change a snapshot further, and clear discards both the entries and
 * the snapshot of a call.
 */
package com.evterio.comm.calls.diagnostics

import com.evterio.comm.calls.api.CallDiagnostics
import com.evterio.comm.calls.api.CandidateType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class InMemoryCallDiagnostics(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val maxEntriesPerCall: Int = 256,
) : CallDiagnostics {
    private val entries = ConcurrentHashMap<String, CopyOnWriteArrayList<CallDiagnosticEntry>>()
    private val snapshots = ConcurrentHashMap<String, CallDiagnosticSnapshot>()

    @Suppress("CyclomaticComplexMethod")
    override fun record(event: String, callId: String?, fields: Map<String, String>) {
        // Events without a call id are dropped, since both maps are keyed by it.
        val id = callId ?: return
        // Keys are checked in lowercase, so "remoteIP" and "localAddress" are dropped; any key
        // ending in "ip" is dropped too.
        val sanitized = fields.filterKeys { key ->
            val lower = key.lowercase()
            lower !in SENSITIVE_KEYS && !lower.contains("sdp") && !lower.contains("token") &&
                !lower.contains("password") && !lower.contains("credential") &&
                !lower.contains("address") && lower != "ip" && !lower.endsWith("ip")
        }
        val entryList = entries.getOrPut(id) { CopyOnWriteArrayList() }
        entryList.add(
            CallDiagnosticEntry(
                atEpochMs = clock(),
                event = event,
                fields = sanitized,
            ),
        )
        // The oldest entries are removed first, so with the default cap of 256 the 257th event
        // evicts the first.
        while (entryList.size > maxEntriesPerCall) {
            entryList.removeAt(0)
        }
        snapshots.compute(id) { _, current ->
            val base = current ?: CallDiagnosticSnapshot(callId = id)
            // The snapshot holds a copy of the list, so later events don't change a snapshot that
            // was already returned.
            val updated = base.copy(entries = entryList.toList())
            // These values come from the unfiltered fields; turnUsed is true when either selected
            // candidate is "relay".
            if (event == "MEDIA_STATS") {
                updated.copy(
                    localCandidateType = parseCandidateType(fields["selectedLocalCandidateType"]),
                    remoteCandidateType = parseCandidateType(fields["selectedRemoteCandidateType"]),
                    turnUsed = fields["selectedLocalCandidateType"] == "relay" ||
                        fields["selectedRemoteCandidateType"] == "relay",
                    packetsSent = fields["packetsSent"]?.toLongOrNull(),
                    packetsReceived = fields["packetsReceived"]?.toLongOrNull(),
                )
            } else {
                updated
            }
        }
    }

    // Enum names are matched ignoring case; a null or unmatched value gives UNKNOWN.
    private fun parseCandidateType(value: String?): CandidateType =
        CandidateType.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
            ?: CandidateType.UNKNOWN

    /**
     * Applies a custom transform to the call's snapshot, starting from an
     * empty snapshot when none exists yet.
     */
    fun update(callId: String, transform: (CallDiagnosticSnapshot) -> CallDiagnosticSnapshot) {
        snapshots.compute(callId) { _, current ->
            transform(current ?: CallDiagnosticSnapshot(callId = callId))
        }
    }

    override fun snapshot(callId: String): CallDiagnosticSnapshot? = snapshots[callId]

    fun clear(callId: String) {
        entries.remove(callId)
        snapshots.remove(callId)
    }

    private companion object {
        val SENSITIVE_KEYS = setOf(
            "authorization",
            "auth",
            "secret",
            "icepwd",
            "turnsecret",
            "turnusername",
            "turnpassword",
        )
    }
}
