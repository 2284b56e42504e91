/*
 * Keeps a per-source alert mode and one global critical override flag in a private preferences
 * file, under keys like "mode:nav". Reads fall back to null or false, and writes persist
 * asynchronously through apply().
 */
package com.evterio.comm.core.crossapp

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-backed `CrossAppAlertPolicyPersistence`, kept in its own preferences
 * file apart from the cross-app event store.
 */
public class SharedPreferencesCrossAppAlertPolicyPersistence(context: Context) :
    CrossAppAlertPolicyPersistence {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("cross_app_alert_policy_v1", Context.MODE_PRIVATE)

    override fun readMode(sourceApp: String): CrossAppAlertMode? =
        prefs.getString("mode:$sourceApp", null)?.let {
            // A stored name matching no CrossAppAlertMode constant makes valueOf throw, which
            // runCatching turns into null, as with an absent key.
            runCatching { CrossAppAlertMode.valueOf(it) }.getOrNull()
        }

    override fun writeMode(sourceApp: String, mode: CrossAppAlertMode) {
        // Throws IllegalArgumentException for any source outside supportedSources, while readMode
        // accepts any source.
        require(sourceApp in supportedSources) { "Failed requirement." }
        prefs.edit().putString("mode:$sourceApp", mode.name).apply()
    }

    override fun readCriticalOverride(): Boolean =
        prefs.getBoolean(KEY_CRITICAL_OVERRIDE, false)

    override fun writeCriticalOverride(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CRITICAL_OVERRIDE, enabled).apply()
    }

    private companion object {
        const val KEY_CRITICAL_OVERRIDE = "critical_sos_override"
        // Sources whose mode may be written.
        val supportedSources = setOf("nav", "evac", "survival")
    }
}
