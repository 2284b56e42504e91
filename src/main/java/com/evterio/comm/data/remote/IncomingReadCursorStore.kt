package com.evterio.comm.data.remote

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Singleton so one synchronized state guards every read-modify-write on this preferences file.
 */
@Singleton
class IncomingReadCursorStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences("comms_incoming_read_cursors_v1", Context.MODE_PRIVATE)
    /**
     * Writes commit synchronously. A failed save throws IllegalStateException instead of being
     * silently lost.
     */
    private val state = IncomingReadCursorState(
        read = { key -> prefs.getLong(key, 0L) },
        write = { key, value ->
            check(prefs.edit().putLong(key, value).commit()) { "READ_CURSOR_SAVE_FAILED" }
        },
    )

    fun through(userId: String, channelId: String, localFallback: Long? = null): Long? =
        state.through(userId, channelId, localFallback)

    /**
     * Returns the stored maximum. A lower through never moves the cursor back.
     */
    fun advance(userId: String, channelId: String, through: Long): Long? = state.through(userId, channelId, through)

    suspend fun advanceAndApply(
        userId: String,
        channelId: String,
        through: Long,
        apply: suspend (Long) -> Unit,
    ) = state.advanceAndApply(userId, channelId, through, apply)

    suspend fun reconcileIncoming(
        userId: String,
        channelId: String,
        messageTime: Long,
        apply: suspend (Long) -> Unit,
    ) = state.reconcileIncoming(userId, channelId, messageTime, apply)
}
