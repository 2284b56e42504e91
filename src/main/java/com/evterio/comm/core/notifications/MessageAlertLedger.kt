package com.evterio.comm.core.notifications

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Durable process-wide alert guard backed by shared preferences. */
@Singleton
class MessageAlertLedger @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * Entries are removed only after a failed post, so one key per shown owner:eventId stays here.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "anonincog_message_alerts_v1",
        Context.MODE_PRIVATE,
    )

    /**
     * commit() writes synchronously and returns success, which the gate needs to decide freshness.
     * apply() reports no result.
     */
    private val gate = MessageAlertGate(
        contains = { intentKey ->
            preferences.getBoolean(intentKey, false)
        },
        remember = { intentKey ->
            preferences.edit().putBoolean(intentKey, true).commit()
        },
        forget = { intentKey ->
            preferences.edit().remove(intentKey).commit()
        },
    )

    /** Passes to [post] whether the owner/event alert is fresh, recording it on first sight. */
    fun show(
        owner: String,
        eventId: String,
        post: (fresh: Boolean) -> Boolean,
    ): Boolean = gate.show(owner, eventId, post)
}
