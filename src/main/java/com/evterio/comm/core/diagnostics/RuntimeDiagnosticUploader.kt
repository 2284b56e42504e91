/*
 * Uploads two kinds of rows to the comms_runtime_diagnostics table through the Supabase client: a
 * heartbeat that is sent once per version, and the most relevant crash line taken from the entries
 * held by SafeDiagnostics. Both paths share one private SharedPreferences store that prevents
 * repeat uploads, keyed by version code for the heartbeat and by a SHA-256 fingerprint for
 * crashes. Each path checks its stored key before authenticating, and writes the key only after a
 * successful insert, so a failed insert is tried again on the next call. Insert failures are
 * recorded back into SafeDiagnostics rather than thrown.
 */
package com.evterio.comm.core.diagnostics

import android.content.Context
import com.evterio.comm.data.remote.SupabaseAuthManager
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RuntimeDiagnosticUploader @Inject constructor(
    @param:ApplicationContext context: Context,
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val diagnostics: SafeDiagnostics,
) {
    private val prefs = context.getSharedPreferences("comms_runtime_diagnostic_upload_v1", Context.MODE_PRIVATE)

    suspend fun uploadVersionHeartbeat() {
        val versionCode = 195L
        // A missing key reads as -1, which never equals 195, so a fresh store always goes on to
        // upload.
        if (prefs.getLong(KEY_LAST_HEARTBEAT_VERSION, -1L) == versionCode) return
        if (!auth.ensureAuthenticated()) return
        val row = RuntimeDiagnosticUpload(
            versionCode = versionCode,
            versionName = "0.9.53",
            category = "runtime_heartbeat",
            detail = "foreground_version_confirmed",
        )
        runCatching { client.from("comms_runtime_diagnostics").insert(listOf(row)) }
            .onSuccess {
                prefs.edit().putLong(KEY_LAST_HEARTBEAT_VERSION, versionCode).apply()
                diagnostics.record("runtime_heartbeat", "version=$versionCode uploaded")
            }
            .onFailure { diagnostics.recordException("runtime_heartbeat_upload", it) }
    }

    suspend fun flushLatestCrash() {
        // Newest entries first; explicit uncaught entries win over previous-exit reasons.
        val entries = diagnostics.entries.value.asReversed()
        // This takes two passes rather than one, so an older "| uncaught:" line beats a newer "|
        // previous_exit reason=anr" line; previous-exit lines are considered only when no explicit
        // uncaught line exists at all.
        val candidate = entries.firstNotNullOfOrNull { line ->
            line.takeIf(::hasExplicitCrashDetail)
        } ?: entries.firstNotNullOfOrNull { line ->
            line.takeIf(::isCrashRelevant)
        }
        val crash = candidate ?: return
        // Skip re-uploading the same crash line.
        val fingerprint = sha256(crash)
        // A null stored fingerprint never matches, so the first crash found is always uploaded.
        if (prefs.getString(KEY_LAST_FINGERPRINT, null) == fingerprint) return
        if (!auth.ensureAuthenticated()) return
        val row = RuntimeDiagnosticUpload(
            versionCode = 195L,
            versionName = "0.9.53",
            category = category(crash),
            detail = crash.take(MAX_DETAIL),
        )
        runCatching { client.from("comms_runtime_diagnostics").insert(listOf(row)) }
            .onSuccess {
                prefs.edit().putString(KEY_LAST_FINGERPRINT, fingerprint).apply()
                diagnostics.record("crash_telemetry", "sanitized crash signature uploaded")
            }
            .onFailure { diagnostics.recordException("crash_telemetry_upload", it) }
    }

    private fun hasExplicitCrashDetail(line: String): Boolean {
        val normalized = line.lowercase()
        // Matching runs on lowercased text and requires the "| " separator, so "| Uncaught:"
        // matches but a bare "uncaught:" does not.
        return normalized.contains("| uncaught:") ||
            normalized.contains("| application_scope_uncaught") ||
            normalized.contains("| realtime_scope_uncaught")
    }

    /**
     * This accepts everything hasExplicitCrashDetail accepts, plus previous_exit lines that carry
     * one of the listed reasons; a previous_exit line with any other reason returns false.
     */
    private fun isCrashRelevant(line: String): Boolean {
        val normalized = line.lowercase()
        return normalized.contains("| uncaught:") ||
            normalized.contains("| application_scope_uncaught") ||
            normalized.contains("| realtime_scope_uncaught") ||
            (normalized.contains("| previous_exit") && listOf(
                "reason=crash",
                "reason=crash_native",
                "reason=anr",
                "reason=low_memory",
                "reason=initialization_failure",
                "reason=dependency_died",
                "reason=excessive_resource_usage",
            ).any { normalized.contains(it) })
    }

    /**
     * The order matters: "reason=crash" is a substring of "reason=crash_native", so the native
     * check must come first. A line with reason=initialization_failure falls through to
     * "previous_exit".
     */
    private fun category(line: String): String {
        val normalized = line.lowercase()
        return when {
            normalized.contains("| uncaught:") -> "uncaught"
            normalized.contains("| application_scope_uncaught") -> "application_scope"
            normalized.contains("| realtime_scope_uncaught") -> "realtime_scope"
            normalized.contains("reason=anr") -> "previous_anr"
            normalized.contains("reason=low_memory") -> "previous_low_memory"
            normalized.contains("reason=crash_native") -> "previous_native_crash"
            normalized.contains("reason=crash") -> "previous_crash"
            else -> "previous_exit"
        }
    }

    /**
     * Each digest byte becomes two lowercase hex digits, which gives a 64-character string;
     * toByteArray encodes the text as UTF-8.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private companion object {
        const val KEY_LAST_HEARTBEAT_VERSION = "last_heartbeat_version"
        const val KEY_LAST_FINGERPRINT = "last_fingerprint"
        const val MAX_DETAIL = 700
    }
}
