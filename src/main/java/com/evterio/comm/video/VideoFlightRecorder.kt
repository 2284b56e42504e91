package com.evterio.comm.video

import com.evterio.comm.core.diagnostics.SafeDiagnostics
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * A short log of one video session, written to SafeDiagnostics under VIDEO. High-volume events
 * are only counted, and the counts go out with the next recorded milestone. Ids are cut to their
 * first 8 characters, so the log never carries a full call or session id.
 */
class VideoFlightRecorder(private val diagnostics: SafeDiagnostics) {
    private val counts = ConcurrentHashMap<String, AtomicInteger>()
    @Volatile private var session = "none"

    fun beginOutgoing() {
        counts.clear()
        session = "outgoing"
        record("VIDEO_OUTGOING_STARTED")
    }

    fun beginIncoming(callId: String, sessionId: String) {
        counts.clear()
        session = "incoming call=${callId.take(8)} session=${sessionId.take(8)}"
        record("VIDEO_INCOMING_STARTED")
    }

    fun bind(binding: VideoSessionBinding) {
        session = "${session.substringBefore(' ')} call=${binding.callId.take(8)} session=${binding.sessionId.take(8)}"
        record("VIDEO_BOUND")
    }

    fun record(event: String, detail: String? = null) {
        val counted = counts.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value.get()}" }
        diagnostics.record(
            "VIDEO",
            listOfNotNull(event, session, detail?.takeIf { it.isNotBlank() }, counted.takeIf { it.isNotEmpty() })
                .joinToString(" "),
        )
    }

    fun count(event: String) {
        counts.getOrPut(event) { AtomicInteger() }.incrementAndGet()
    }
}
