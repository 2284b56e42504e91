/*
 * Keeps a rolling log of at most 80 single-line diagnostic entries in private shared preferences
 * and mirrors it in a StateFlow for observers. Every recording method funnels into recordInternal,
 * which redacts and trims the inputs, builds one pipe-separated line, and then, under a lock,
 * appends it, persists the joined list and publishes it. The flow is seeded from storage by load
 * during construction, so prefs must be declared before _entries. Readers such as latest,
 * latestError and report take unlocked snapshots of the flow value.
 */
package com.evterio.comm.core.diagnostics

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Small crash breadcrumb store kept in shared preferences. Each entry holds a category, an optional
 * detail, the error type and the first app stack frame, all sanitized before they are stored.
 */
@Singleton
class SafeDiagnostics @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("anonincog_safe_diagnostics_v1", Context.MODE_PRIVATE)
    /**
     * Guards the read-modify-write of the list and its stored copy, so two concurrent record calls
     * cannot overwrite each other's entry.
     */
    private val lock = Any()
    private val _entries = MutableStateFlow(load())
    val entries: StateFlow<List<String>> = _entries.asStateFlow()

    fun record(category: String, detail: String = "", error: Throwable? = null) {
        recordInternal(category = category, detail = detail, error = error, synchronous = false)
    }

    /**
     * Uses commit, so the entry has been written to storage when the call returns, unlike record,
     * which uses apply.
     */
    fun recordFatal(category: String, throwable: Throwable) {
        recordInternal(category = category, detail = "", error = throwable, synchronous = true)
    }

    fun recordException(category: String, throwable: Throwable) = record(category, error = throwable)

    fun latest(): String = _entries.value.lastOrNull() ?: "NONE"

    /**
     * Only entries built with a Throwable carry the ex= marker, so this returns the newest error
     * entry, or an empty string if there is none.
     */
    fun latestError(): String = _entries.value.lastOrNull { " ex=" in it } ?: ""

    fun report(extra: List<Pair<String, String>> = emptyList()): String = buildString {
        appendLine("AnonIncog Comms Diagnostics")
        appendLine("Version=0.9.53 (195)")
        extra.forEach { (key, value) -> appendLine("${safe(key)}=${safe(value)}") }
        appendLine("Recent events:")
        // Only the last 20 of up to 80 stored entries appear in the report.
        _entries.value.takeLast(20).forEach(::appendLine)
    }.trim()

    fun export(extra: Map<String, String>): String = report(extra.entries.map { it.key to it.value })

    fun clear() {
        synchronized(lock) {
            prefs.edit().remove(KEY_log).apply()
            _entries.value = emptyList()
        }
    }

    private fun recordInternal(category: String, detail: String, error: Throwable?, synchronous: Boolean) {
        val cleanCategory = safe(category).take(40)
        val cleanDetail = safe(detail).take(240)
        val exceptionName = error?.javaClass?.simpleName.orEmpty()
        val origin = error?.stackTrace?.firstOrNull { frame -> frame.className.startsWith("com.evterio.comm") }
            ?.let { frame -> "${frame.className.substringAfterLast('.')}.${frame.methodName}:${frame.lineNumber}" }
            .orEmpty()
        val entry = buildString {
            append(Instant.now())
            append(" | v=0.9.53(195) | ")
            append(cleanCategory)
            if (cleanDetail.isNotBlank()) append(" | ").append(cleanDetail)
            if (exceptionName.isNotBlank()) append(" | ex=").append(safe(exceptionName))
            if (origin.isNotBlank()) append(" | at=").append(safe(origin).take(160))
        }
        synchronized(lock) {
            // Appending and then keeping the last 80 drops the oldest entry once the log is full.
            // With 80 stored, the next record keeps entries 2 through 81.
            val next = (_entries.value + entry).takeLast(MAX_ENTRIES)
            // Entries are stored newline-joined, which is why safe turns line breaks into spaces:
            // a newline inside an entry would split it into two when load reads it back.
            val editor = prefs.edit().putString(KEY_log, next.joinToString("\n"))
            if (synchronous) editor.commit() else editor.apply()
            _entries.value = next
        }
    }

    /**
     * Blank lines are skipped, and the list is cut to the cap again when read back.
     */
    private fun load(): List<String> = prefs.getString(KEY_log, null)
        ?.lineSequence()
        ?.filter { line -> line.isNotBlank() }
        ?.toList()
        ?.takeLast(MAX_ENTRIES)
        ?: emptyList()

    /**
     * Rewrites key-value secrets such as "password: x" to password=[redacted], masks any run of 80
     * or more token characters, and flattens line breaks so every entry stays on one line.
     */
    private fun safe(value: String): String = value
        .replace(Regex("(?i)(bearer|token|password|pin|secret|private[_ -]?key|access[_ -]?key)\\s*[:=]\\s*[^\\s|]+"), "$1=[redacted]")
        .replace(Regex("[A-Za-z0-9_-]{80,}"), "[redacted]")
        .replace('\n', ' ')
        .replace('\r', ' ')

    private companion object {
        const val KEY_log = "log"
        const val MAX_ENTRIES = 80
    }
}
