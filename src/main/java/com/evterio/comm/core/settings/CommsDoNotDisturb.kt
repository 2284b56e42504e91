package com.evterio.comm.core.settings

import android.content.Context

/**
 * The do-not-disturb flag in plain SharedPreferences, so that code with no coroutine (the
 * notification centre, incoming-call notifications, the call runtime) can read it at once.
 * DataStoreSettingsRepository mirrors its own doNotDisturb setting into it on every update.
 */
object CommsDoNotDisturb {
    private const val PREFS = "anonincog_comms_dnd"
    private const val KEY_ENABLED = "enabled"

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
