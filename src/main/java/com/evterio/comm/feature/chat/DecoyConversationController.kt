/*
 * Builds a disguised chat for one channel: a seeded opening exchange plus one synthetic message
 * per recent real event, with bodies, directions and times that stay stable across calls. State
 * lives in private SharedPreferences under keys prefixed with a hash of the channel id, so each
 * channel keeps its own seed and ordinals. state() lazily creates seed, generation and anchor
 * time, project() gives each new event the next ordinal, and reset() wipes that state so the next
 * projection starts over. The cover name and status survive reset.
 */
package com.evterio.comm.feature.chat

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import kotlin.math.abs

internal class DecoyConversationController(context: Context, channelId: String) {
    private val preferences = context.applicationContext.getSharedPreferences("anonincog_local_conversation_presentation", Context.MODE_PRIVATE)
    /**
     * First 24 hex characters of the SHA-256 of "channel:<id>", used as the prefix of every
     * per-channel key.
     */
    private val scope = "channel:$channelId".sha256().take(24)
    private val random = SecureRandom()

    fun project(events: List<DecoyEventKey>): List<DecoyPresentationMessage> {
        val state = state()
        val opening = DecoyMessagePresenter.opening(state.seed).mapIndexed { index, message ->
            DecoyPresentationMessage("opening:${state.generation}:$index", message.body, message.outgoing, state.anchorAt + index * OPENING_STEP_MS, null)
        }
        val visible = events.takeLast(MAX_EVENT_ROWS)
        val synthetic = visible.map { event ->
            val key = event.opaqueEventId.presentationKey()
            val ordinalKey = key("ordinal:$key")
            val timeKey = key("time:$key")
            var ordinal = preferences.getInt(ordinalKey, -1)
            var timestamp = preferences.getLong(timeKey, 0L)
            // Checks again under the lock so two threads cannot give one event two different
            // ordinals; apply() updates the in-memory map at once, so the second read sees the
            // first writer's values.
            if (ordinal < 0 || timestamp <= 0L) synchronized(preferences) {
                ordinal = preferences.getInt(ordinalKey, -1)
                timestamp = preferences.getLong(timeKey, 0L)
                if (ordinal < 0 || timestamp <= 0L) {
                    ordinal = preferences.getInt(key("next_ordinal"), 0)
                    // Events follow the opening rows; with two opening rows and ordinal 5, the
                    // time is anchor + 8 min + 15 min.
                    timestamp = state.anchorAt + opening.size * OPENING_STEP_MS + ordinal * EVENT_STEP_MS
                    preferences.edit().putInt(ordinalKey, ordinal).putLong(timeKey, timestamp).putInt(key("next_ordinal"), ordinal + 1).apply()
                }
            }
            // floorMod keeps the index in 0..15 even if the sum is negative; seed 10 and ordinal 3
            // give index 13, which is outgoing.
            val outgoing = SYNTHETIC_DIRECTION_PATTERN[Math.floorMod(state.seed + ordinal, SYNTHETIC_DIRECTION_PATTERN.size)]
            DecoyPresentationMessage("event:${state.generation}:$key", DecoyMessagePresenter.body(state.seed, ordinal, outgoing), outgoing, timestamp, event.opaqueEventId)
        }
        // The first distinctBy keeps the first row per key; after sorting by time, the last one
        // drops any later row whose direction and trimmed, lowercased body repeat an earlier row.
        return (opening + synthetic).distinctBy { it.stableKey }.sortedBy { it.timestamp }.distinctBy { "${it.outgoing}:${it.body.trim().lowercase(Locale.ROOT)}" }
    }

    fun reset() {
        // Cover keys start with "cover:" rather than the scope, so they are kept; the closing
        // state() call writes a new seed, generation and anchor, and next_ordinal starts again at
        // 0.
        val prefix = "$scope:"; val editor = preferences.edit(); preferences.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }; editor.apply(); state()
    }

    /**
     * Picks a random name and status once per channel and keeps them.
     */
    fun coverIdentity(): DecoyCoverIdentity {
        val nameKey = "cover:$scope:name"
        val statusKey = "cover:$scope:status"
        var name = preferences.getString(nameKey, null)
        var status = preferences.getString(statusKey, null)
        if (name.isNullOrBlank() || status.isNullOrBlank()) synchronized(preferences) {
            name = preferences.getString(nameKey, null)
            status = preferences.getString(statusKey, null)
            if (name.isNullOrBlank()) name = COVER_NAMES[random.nextInt(COVER_NAMES.size)]
            if (status.isNullOrBlank()) status = COVER_STATUSES[random.nextInt(COVER_STATUSES.size)]
            preferences.edit().putString(nameKey, name).putString(statusKey, status).apply()
        }
        // The fallbacks cover blank stored values; the avatar letter is the first letter or digit
        // uppercased, so "Nora" gives "N", otherwise a bullet.
        val resolvedName = name.orEmpty().ifBlank { "Alex" }
        return DecoyCoverIdentity(
            resolvedName,
            status.orEmpty().ifBlank { "Active recently" },
            resolvedName.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "•"
        )
    }

    private fun state(): PresentationState {
        val seedKey = key("seed"); val generationKey = key("generation"); val anchorKey = key("anchor")
        var seed = preferences.getInt(seedKey, Int.MIN_VALUE)
        var generation = preferences.getInt(generationKey, -1)
        var anchor = preferences.getLong(anchorKey, 0L)
        // Fast path with no locking once all three values are stored; Int.MIN_VALUE, -1 and 0 mean
        // unset.
        if (seed != Int.MIN_VALUE && generation >= 0 && anchor > 0L) return PresentationState(seed, generation, anchor)
        synchronized(preferences) {
            seed = preferences.getInt(seedKey, Int.MIN_VALUE); generation = preferences.getInt(generationKey, -1); anchor = preferences.getLong(anchorKey, 0L)
            if (seed == Int.MIN_VALUE) seed = abs(random.nextInt())
            if (generation < 0) generation = abs(random.nextInt())
            // Anchor the conversation a few hours in the past.
            if (anchor <= 0L) anchor = System.currentTimeMillis() - (4L + random.nextInt(12)) * 3_600_000L - random.nextInt(40) * 60_000L
            // Writes all three values together and stores next_ordinal, keeping its current value
            // or 0.
            preferences.edit().putInt(seedKey, seed).putInt(generationKey, generation).putLong(anchorKey, anchor).putInt(key("next_ordinal"), preferences.getInt(key("next_ordinal"), 0)).apply()
        }; return PresentationState(seed, generation, anchor)
    }

    private data class PresentationState(val seed: Int, val generation: Int, val anchorAt: Long)
    private fun key(name: String) = "$scope:$name"
    /**
     * Mixes in the current generation, so after reset the same event id maps to new preference
     * keys and a new ordinal.
     */
    private fun String.presentationKey() = "event:${state().generation}:$this".sha256().take(32)
    private fun String.sha256(): String = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(Locale.US, it) }

    companion object {
        /**
         * Only the latest 28 events get synthetic rows.
         */
        private const val MAX_EVENT_ROWS = 28
        private const val OPENING_STEP_MS = 4 * 60_000L
        private const val EVENT_STEP_MS = 3 * 60_000L
        private val SYNTHETIC_DIRECTION_PATTERN = listOf(false, true, false, true, true, false, true, false, false, true, false, true, false, true, true, false)
        private val COVER_NAMES = listOf("Alex", "Maya", "Emma", "Leo", "Nora", "Sam", "Lina", "Oskar")
        private val COVER_STATUSES = listOf("Active recently", "Available", "Online")
    }
}
