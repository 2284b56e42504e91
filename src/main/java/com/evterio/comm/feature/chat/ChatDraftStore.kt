package com.evterio.comm.feature.chat

import android.content.Context

/**
 * Persist a per-channel draft locally.
 */
object ChatDraftStore {
    /**
     * Changing this file name abandons every previously saved draft.
     */
    private const val PREFS: String = "anonincog_chat_drafts_v1"

    /** Load the draft for a channel. */
    fun load(context: Context, channelId: String): String {
        // Blank ids never touch storage, so they always read as empty.
        if (channelId.isBlank()) return ""
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(channelId, "") ?: ""
    }

    /** Save the draft for a channel. */
    fun save(context: Context, channelId: String, text: String) {
        if (channelId.isBlank()) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // apply writes to disk asynchronously and returns before the write finishes.
        prefs.edit().putString(channelId, text).apply()
    }

    /** Clear a channel's draft. */
    fun clear(context: Context, channelId: String) {
        if (channelId.isBlank()) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().remove(channelId).apply()
    }
}
