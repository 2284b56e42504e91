/*
 * Keeps per-chat settings in one private SharedPreferences file, each value under a key built from
 * the channel id and a field name, and hands them out as ChatPreferences snapshots. Every write
 * goes through edit, which applies the change and then bumps an in-memory revision counter.
 * Observers re-read the whole snapshot for a channel on each bump and drop snapshots equal to the
 * last one. A blank channel id makes writes do nothing and reads return defaults.
 */
package com.evterio.comm.core.settings

import android.content.Context
import android.content.SharedPreferences

import com.evterio.comm.domain.model.DestructTimer

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

@Singleton class ChatPreferencesStore @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("anonincog_chat_preferences", Context.MODE_PRIVATE)
    /**
     * Carries no data, only a change signal; as a StateFlow it hands its current value to each new
     * collector, so observe emits one snapshot at once.
     */
    private val revision = MutableStateFlow(0L)

    /**
     * Edits to any channel bump the shared counter; distinctUntilChanged uses data class equality
     * so that changes to other chats emit nothing here.
     */
    fun observe(channelId: String): Flow<ChatPreferences> = revision
        .map { read(channelId) }
        .distinctUntilChanged()

    /** Change counter that is bumped on every edit. */
    fun observeRevision(): Flow<Long> = revision

    fun read(channelId: String): ChatPreferences {
        if (channelId.isBlank()) return ChatPreferences()
        return ChatPreferences(
            locked = prefs.getBoolean(key(channelId, "locked"), false),
            muted = prefs.getBoolean(key(channelId, "muted"), false),
            archived = prefs.getBoolean(key(channelId, "archived"), false),
            pinnedChat = prefs.getBoolean(key(channelId, "pinned_chat"), false),
            privacyHidden = prefs.getBoolean(key(channelId, "panic"), false),
            screenshotProtection = prefs.getBoolean(key(channelId, "screenshot_protection"), false),
            pinnedMessageIds = prefs.getStringSet(key(channelId, "pinned_messages"), emptySet())?.toSet().orEmpty(),
            hiddenMessageIds = prefs.getStringSet(key(channelId, "hidden_messages"), emptySet())?.toSet().orEmpty(),
            historyClearedAt = prefs.getLong(key(channelId, "history_cleared_at"), 0L),
            defaultTimer = runCatching {
                // A stored name that matches no DestructTimer constant, such as an unchecked name
                // from applySynced, makes valueOf throw, and runCatching turns that into Off.
                DestructTimer.valueOf(prefs.getString(key(channelId, "timer"), DestructTimer.Off.name) ?: DestructTimer.Off.name)
            }.getOrDefault(DestructTimer.Off),
        )
    }

    fun setLocked(channelId: String, value: Boolean) = edit(channelId) { putBoolean(key(channelId, "locked"), value) }
    fun setMuted(channelId: String, value: Boolean) = edit(channelId) { putBoolean(key(channelId, "muted"), value) }
    fun setArchived(channelId: String, value: Boolean) = edit(channelId) { putBoolean(key(channelId, "archived"), value) }
    /**
     * privacyHidden is stored under the "panic" key, and read uses the same name, so both must
     * change together.
     */
    fun setPrivacyHidden(channelId: String, value: Boolean) = edit(channelId) { putBoolean(key(channelId, "panic"), value) }
    fun setScreenshotProtection(channelId: String, value: Boolean) = edit(channelId) {
        putBoolean(key(channelId, "screenshot_protection"), value)
    }

    /**
     * Read-modify-write: with {a,b} pinned, pinning {b,c} stores {a,b,c}, and then unpinning {a}
     * stores {b,c}.
     */
    fun setMessagesPinned(channelId: String, messageIds: Set<String>, pinned: Boolean) {
        if (channelId.isBlank() || messageIds.isEmpty()) return
        val next = read(channelId).pinnedMessageIds.toMutableSet()
        if (pinned) next.addAll(messageIds) else next.removeAll(messageIds)
        edit(channelId) { putStringSet(key(channelId, "pinned_messages"), next) }
    }

    /**
     * Hiding also unpins the same ids, so a hidden message never stays in the pinned set.
     */
    fun hideMessages(channelId: String, messageIds: Set<String>) {
        if (channelId.isBlank() || messageIds.isEmpty()) return
        val current = read(channelId)
        val nextHidden = current.hiddenMessageIds.toMutableSet().apply { addAll(messageIds) }
        val nextPinned = current.pinnedMessageIds.toMutableSet().apply { removeAll(messageIds) }
        edit(channelId) {
            putStringSet(key(channelId, "hidden_messages"), nextHidden)
            putStringSet(key(channelId, "pinned_messages"), nextPinned)
        }
    }

    /**
     * Records the cutoff time and empties both message-id sets in one edit.
     */
    fun clearLocalHistory(channelId: String, through: Long = System.currentTimeMillis()) {
        if (channelId.isBlank()) return
        edit(channelId) {
            putLong(key(channelId, "history_cleared_at"), through)
            putStringSet(key(channelId, "hidden_messages"), emptySet())
            putStringSet(key(channelId, "pinned_messages"), emptySet())
        }
    }
    fun setPinnedChat(channelId: String, value: Boolean) = edit(channelId) { putBoolean(key(channelId, "pinned_chat"), value) }
    fun setDefaultTimer(channelId: String, timer: DestructTimer) = edit(channelId) {
        putString(key(channelId, "timer"), timer.name)
    }

    /** Overwrite local flags from synced state. */
    fun applySynced(
        channelId: String,
        muted: Boolean,
        archived: Boolean,
        pinnedChat: Boolean,
        pinnedMessageIds: Set<String>,
        defaultTimerName: String,
    ) {
        // Only the five synced fields are replaced, the pinned set wholesale; lock, privacy,
        // screenshot, hidden and cleared-at values stay local.
        if (channelId.isBlank()) return
        edit(channelId) {
            putBoolean(key(channelId, "muted"), muted)
            putBoolean(key(channelId, "archived"), archived)
            putBoolean(key(channelId, "pinned_chat"), pinnedChat)
            putStringSet(key(channelId, "pinned_messages"), pinnedMessageIds)
            putString(key(channelId, "timer"), defaultTimerName)
        }
    }

    /**
     * A null or blank id returns false without touching storage.
     */
    fun isMuted(channelId: String?): Boolean =
        channelId != null && channelId.isNotBlank() && read(channelId).muted

    /**
     * This guard also covers the one-line setters, which do not check the id themselves; the
     * counter is bumped only after apply, so the read that observe triggers sees the new values.
     */
    private fun edit(channelId: String, block: SharedPreferences.Editor.() -> Unit) {
        if (channelId.isBlank()) return
        prefs.edit().apply(block).apply()
        revision.update { it + 1 }
    }

    /**
     * For example, channel "42" and field "muted" give "chat_42_muted".
     */
    private fun key(channelId: String, name: String) = "chat_${channelId}_$name"
}
