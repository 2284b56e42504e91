package com.evterio.comm.feature.chat

import android.content.Context

/**
 * End time of each chat's live location share, in epoch milliseconds. The chat screen and
 * LiveLocationShareService both read it, so a share started before the process died is still seen
 * and stopping it in one place ends it in the other. 0 means no live share.
 */
internal class LiveLocationShareStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("anonincog_live_location_v1", Context.MODE_PRIVATE)

    fun endAt(channelId: String): Long = prefs.getLong(key(channelId), 0L)

    fun set(channelId: String, endAt: Long) {
        prefs.edit().putLong(key(channelId), endAt).apply()
    }

    fun clear(channelId: String) {
        prefs.edit().remove(key(channelId)).apply()
    }

    private fun key(channelId: String) = "live_until_$channelId"
}
