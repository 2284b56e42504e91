/*
 * Keeps a map of runtime feature flags that comes from two Supabase tables and is cached in shared
 * preferences, and publishes it as a StateFlow. refresh() reads the shared rows, then the private
 * rows for the signed-in user, and merges them by key. It also records which user the private rows
 * belong to and when they were fetched. supported() and the helpers built on it honour private
 * flags only while that user and a five-minute window still match, but isEnabled() and feature()
 * read the map as it stands. A loop started at construction prunes stale private flags every
 * minute and refreshes while the app is in the foreground.
 */
package com.evterio.comm.core.runtime

import android.content.Context
import com.evterio.comm.core.callwake.AppForegroundTracker
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.data.remote.SupabaseAuthManager
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

@Singleton
class LiveRuntimeManager @Inject constructor(
    @ApplicationContext context: Context,
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val diagnostics: SafeDiagnostics,
) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    /**
     * Starts from the shared rows saved by persist(), so flags are readable before the first
     * network refresh completes.
     */
    private val _features = MutableStateFlow(restoreCache())
    val features: StateFlow<Map<String, RuntimeFeature>> = _features.asStateFlow()

    // Only trusted while the private rows were fetched for the current user within the last five minutes.
    fun supported(key: String): Boolean =
        auth.remoteUserId() == privateUserId && System.currentTimeMillis() - privateFetchedAt in 0..300_000 &&
            _features.value["vc185_features"]?.enabled == true && _features.value[key]?.enabled == true

    /**
     * Example: photo_limit 50 is clamped to 20, 0 becomes 1, and a missing or non-integer value
     * gives 20; when the flag is not supported the limit is 1.
     */
    fun photoLimit(): Int = if (!supported("vc185_multi_photo")) 1 else runCatching {
        _features.value["vc185_multi_photo"]?.config?.get("photo_limit")?.jsonPrimitive?.intOrNull?.coerceIn(1, 20) ?: 20
    }.getOrDefault(20)

    /**
     * Falls back for every key while the private master flag vc185_features is unsupported, and
     * also when the map has no row for this key.
     */
    fun existingCapability(key: String, fallback: Boolean = true): Boolean =
        if (supported("vc185_features")) _features.value[key]?.enabled ?: fallback else fallback

    /**
     * Unlike supported(), this ignores the owner and freshness checks and reads whatever is
     * currently in the map.
     */
    fun isEnabled(key: String, fallback: Boolean = false): Boolean =
        _features.value[key]?.enabled ?: fallback

    fun feature(key: String): RuntimeFeature? = _features.value[key]

    suspend fun refresh(forceAuthRefresh: Boolean = false): Boolean {
        val owner = auth.remoteUserId()
        // On a user change, the previous user's private flags are dropped and the fetch time is
        // reset, so supported() stays false until this user's rows arrive.
        if (owner != privateUserId) {
            _features.value = _features.value.filterKeys { it !in privateKeys }
            privateUserId = owner
            privateFetchedAt = 0L
        }
        if (!auth.ensureAuthenticated(forceAuthRefresh)) {
            diagnostics.record("live_runtime", "refresh skipped; auth unavailable")
            return false
        }
        return runCatching {
            val shared = client.from("app_runtime_features").select {
                filter {
                    eq("app_id", "com.evterio.comm")
                    lte("min_version_code", 195)
                }
            }.decodeList<RuntimeFeature>()
                .filter { it.key.isNotBlank() && it.minVersionCode <= 195 }
                .sortedBy { it.key }
            // Because runCatching is inline, this return leaves refresh() itself with false,
            // before any state is written.
            val user = auth.remoteUserId() ?: return false
            // A failed private fetch yields null, not an exception, so the shared rows are still
            // applied.
            val privateFresh = runCatching {
                client.from("comms_feature_runtime_v1").select {
                    filter {
                        eq("app_id", "com.evterio.comm")
                        lte("min_version_code", 195)
                    }
                }.decodeList<RuntimeFeature>().filter {
                    it.key in privateKeys &&
                        it.minVersionCode in 185L..195L &&
                        "android" in it.platforms && it.config.toString().length <= 16 * 1024
                }
            }.getOrNull()
            // Fall back to this user's cached private rows while they are still fresh.
            val privateRows = privateFresh ?: run {
                val fetchedAt = prefs.getLong("private_at:$user", 0L)
                // Cached rows are reused only within five minutes of their stored timestamp, so a
                // clock set back past it gives a negative difference and falls outside 0..300_000.
                if (System.currentTimeMillis() - fetchedAt in 0..300_000) {
                    val cached = prefs.getString("private:$user", "[]") ?: ""
                    runCatching { json.decodeFromString<List<RuntimeFeature>>(cached) }.getOrDefault(emptyList())
                } else emptyList()
            }
            // Discards the whole result if the signed-in user changed while the fetches ran.
            if (auth.remoteUserId() != user) return false
            privateUserId = user
            val private = privateRows
            // When the cache is used, the old timestamp is kept, so the five-minute window is not
            // extended by reusing cached rows.
            privateFetchedAt = if (privateFresh != null) System.currentTimeMillis() else prefs.getLong("private_at:$user", 0L)
            prefs.edit().putString("private:$user", json.encodeToString(private))
                .putLong("private_at:$user", privateFetchedAt).apply()
            // Private keys may come only from the private table, even if the shared table also
            // lists them.
            val sharedValid = shared.filterNot { it.key in privateKeys }
            // associateBy keeps the last row for a key, so a private row overrides any earlier row
            // with the same key.
            val merged = (sharedValid + private).associateBy { it.key }
            _features.value = merged
            // Only shared rows go into the startup cache; private rows stay under per-user
            // preference keys.
            persist(sharedValid)
            diagnostics.record("live_runtime", "refreshed features=${merged.size} vc=195")
            true
        }.getOrElse {
            diagnostics.recordException("live_runtime_refresh", it)
            false
        }
    }

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            while (true) {
                delay(60_000)
                // Runs every 60 seconds: once the private rows are over five minutes old or the
                // user has changed, their keys are removed from the map.
                _features.update { current ->
                    if (System.currentTimeMillis() - privateFetchedAt !in 0..300_000 || auth.remoteUserId() != privateUserId) {
                        current.filterKeys { it !in privateKeys }
                    } else current
                }
                // A failed refresh only records diagnostics, so the loop continues with the next
                // tick.
                if (AppForegroundTracker.isForeground()) refresh()
            }
        }
    }

    private fun restoreCache(): Map<String, RuntimeFeature> {
        // A missing or blank cache gives an empty map.
        val raw = prefs.getString(KEY_CACHE, null)?.takeIf { it.isNotBlank() } ?: return emptyMap()
        return runCatching {
            json.decodeFromString<List<RuntimeFeature>>(raw)
                .filter { it.key.isNotBlank() && it.minVersionCode <= 195 }
                .associateBy { it.key }
        }.getOrElse {
            // Unparseable cache contents are deleted, so the same bad value is not decoded again
            // on the next start.
            prefs.edit().remove(KEY_CACHE).apply()
            emptyMap()
        }
    }

    private fun persist(rows: List<RuntimeFeature>) {
        runCatching { prefs.edit().putString(KEY_CACHE, json.encodeToString(rows)).apply() }
            .onFailure { diagnostics.recordException("live_runtime_cache", it) }
    }

    private companion object { const val PREFS = "comms_live_runtime_v1"; const val KEY_CACHE = "features" }
    @Volatile private var privateUserId: String? = null
    /**
     * Epoch millis of the last successful private fetch; 0 marks the private rows as stale.
     */
    @Volatile private var privateFetchedAt = 0L
    /**
     * Keys that are accepted only from the private table and are subject to the owner and
     * freshness checks.
     */
    private val privateKeys = setOf(
        "vc185_features", "vc185_navigation", "vc185_home_alerts",
        "vc185_multi_photo", "chat_translation_languages", "vc185_translation",
        "vc185_call_audio", "vc185_badges", "vc185_security_ui",
    )
}
