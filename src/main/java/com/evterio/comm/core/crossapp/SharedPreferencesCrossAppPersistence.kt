package com.evterio.comm.core.crossapp

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-backed persistence for the cross-app event store, holding the
 * serialized events as a single string value.
 */
class SharedPreferencesCrossAppPersistence(context: Context) : CrossAppStringPersistence {

    private val preferences: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * Null until the first write. Each write replaces the whole serialized store, so a write must
     * carry every event, not just new ones.
     */
    override fun read(): String? = preferences.getString(KEY_EVENTS, null)

    // `apply()` returns immediately and persists to disk asynchronously.
    override fun write(value: String) {
        preferences.edit().putString(KEY_EVENTS, value).apply()
    }

    private companion object {
        const val PREFS_NAME = "cross_app_event_store_v1"
        const val KEY_EVENTS = "events"
    }
}
