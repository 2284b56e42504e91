/*
 * Keeps per-chat preferences (muted, archived, pinned, pinned messages, default timer) and
 * incoming read cursors in step between the local stores and a remote preferences table, once the
 * user holds a multi-device entitlement. refreshAll publishes local pins and read cursors, checks
 * the entitlement, fetches every remote row for the user, applies chat rows locally, pushes pinned
 * chats the server lacks, then reconciles each read cursor toward the larger value. Rows are keyed
 * by "chat:" or "read:" plus the chat's remote conversation id when one is set, else its local id.
 * The cached entitlement in enabled gates every table read and write, while the account-level RPCs
 * run without it.
 */
package com.evterio.comm.core.sync

import android.content.Context
import com.evterio.comm.core.notifications.AnonIncogNotificationCenter
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.remote.IncomingReadCursorStore
import com.evterio.comm.data.remote.SupabaseAuthManager
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * A singleton, so one entitlement cache and one enabled flow are shared by every caller.
 */
@Singleton
class MultiDeviceChatSyncRepository @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val preferences: ChatPreferencesStore,
    private val channels: ChannelDao,
    private val messages: MessageDao,
    private val notifications: AnonIncogNotificationCenter,
    private val incomingReadCursors: IncomingReadCursorStore,
    @ApplicationContext context: Context
) {
    /**
     * Stays false until a check finds an enabled row, and is reset to false on failed auth, a
     * blank user id, a failed query or no matching row.
     */
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()
    /**
     * Holds per-user, per-channel markers so a pin is published once and a read cursor is
     * re-published only when it grows past the stored value.
     */
    private val migrationPrefs = context.getSharedPreferences("comms_cross_device_preferences_vc185", Context.MODE_PRIVATE)

    /**
     * Zero means never checked, so the first call always queries.
     */
    @Volatile
    private var entitlementCheckedAt = 0L

    suspend fun refreshEntitlement(force: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        // Example: checked at 10_000 and called at 50_000 gives 40_000 < 60_000, so the cached
        // flag is returned; force skips this.
        if (!force && now - entitlementCheckedAt < ENTITLEMENT_CACHE_MS) return _enabled.value
        // The time is stamped before the query, so a failed query also counts as fresh for the
        // cache window.
        entitlementCheckedAt = now
        if (!auth.ensureAuthenticated()) {
            _enabled.value = false
            return false
        }
        val userId = auth.remoteUserId().orEmpty()
        if (userId.isBlank()) {
            _enabled.value = false
            return false
        }
        // Network or decode errors give null, and singleOrNull also gives null for zero or several
        // rows; every such case leaves the feature disabled.
        val remote = runCatching {
            client.from(ENTITLEMENTS_TABLE)
                .select {
                    filter {
                        eq("user_id", userId)
                        eq("enabled", true)
                    }
                }
                .decodeList<MultiDeviceEntitlementRow>()
                .singleOrNull()
        }.getOrNull()
        _enabled.value = remote?.enabled == true
        return _enabled.value
    }

    suspend fun refreshAll(forceEntitlement: Boolean = false) {
        if (!auth.ensureAuthenticated()) return
        val userId = auth.remoteUserId().orEmpty()
        if (userId.isBlank()) return
        // Takes a single snapshot of the channel list rather than observing it.
        val roster = channels.observeAll().first()
        if (roster.isEmpty()) return

        // Local pins and incoming-read state are published before the entitlement check.
        // A migration key is only stored after a successful write, so a later refresh retries.
        roster.filter { preferences.read(it.id).pinnedChat }.forEach { channel ->
            val key = "published_android_pin:$userId:${channel.id}"
            // With "pinned", pushChat calls the account RPC even without entitlement, and it
            // returns true if either the RPC or the table upsert succeeded.
            if (!migrationPrefs.getBoolean(key, false) && pushChat(channel.id, "pinned")) {
                migrationPrefs.edit().putBoolean(key, true).apply()
            }
        }
        roster.forEach { channel ->
            val readThrough = incomingReadCursors.through(
                userId, channel.id, messages.latestReadIncomingTimestamp(channel.id)
            ) ?: 0L
            val key = "read_cursor:$userId:${channel.id}"
            // Example: a local cursor of 5000 with a stored 3000 pushes and then stores 5000; a
            // later refresh pushes only once the cursor exceeds 5000.
            if (readThrough > migrationPrefs.getLong(key, 0L) && pushReadState(channel.id, readThrough)) {
                migrationPrefs.edit().putLong(key, readThrough).apply()
            }
        }

        if (!refreshEntitlement(force = forceEntitlement)) return

        // Both the local id and the remote conversation id map to the local id, so remote scopes
        // written under either form resolve to the same chat.
        val aliasToLocal = buildMap {
            roster.forEach { channel ->
                put(channel.id, channel.id)
                channel.remoteConversationId?.takeIf { it.isNotBlank() }?.let { put(it, channel.id) }
            }
        }

        // A failed fetch ends the refresh, so nothing is pushed or applied without the remote
        // state.
        val remoteRows = runCatching {
            client.from(PREFERENCES_TABLE)
                .select { filter { eq("user_id", userId) } }
                .decodeList<MultiDevicePreferenceRow>()
        }.getOrNull() ?: return

        // Keyed by the scope without its prefix; if a scope repeats, the later row wins.
        val readRows = mutableMapOf<String, MultiDevicePreferenceRow>()
        remoteRows.forEach { row ->
            when {
                row.scope.startsWith(CHAT_SCOPE_PREFIX) -> {
                    // Rows for chats not in the local roster are skipped.
                    val localId = aliasToLocal[row.scope.removePrefix(CHAT_SCOPE_PREFIX)] ?: return@forEach
                    applyRemote(localId, row.payload)
                }
                row.scope.startsWith(READ_SCOPE_PREFIX) -> {
                    readRows[row.scope.removePrefix(READ_SCOPE_PREFIX)] = row
                }
            }
        }
        val remoteChatScopes = remoteRows
            .filter { it.scope.startsWith(CHAT_SCOPE_PREFIX) }
            .map { it.scope }
            .toSet()
        roster.forEach { channel ->
            val scopeId = channel.remoteConversationId?.takeIf { it.isNotBlank() } ?: channel.id
            // Remote chat rows were already applied above, so the pinned flag read here may come
            // from the server; only pinned chats with no remote row are seeded.
            if (preferences.read(channel.id).pinnedChat && chatScope(scopeId) !in remoteChatScopes) {
                pushChat(channel.id)
            }
        }
        roster.forEach { channel ->
            val scopeId = channel.remoteConversationId?.takeIf { it.isNotBlank() } ?: channel.id
            // A missing or non-numeric read row counts as 0, so any positive local cursor gets
            // uploaded.
            val remoteReadThrough = readRows[scopeId]?.payload?.long_(READ_THROUGH_FIELD) ?: 0L
            syncReadCursor(userId, channel.id, scopeId, remoteReadThrough)
        }
    }

    /**
     * Single-chat variant: it still fetches all of the user's rows and picks the two scopes
     * locally.
     */
    suspend fun refreshChat(channelId: String) {
        if (channelId.isBlank() || !refreshEntitlement()) return
        val userId = auth.remoteUserId().orEmpty()
        if (userId.isBlank()) return
        val scopeId = canonicalScopeId(channelId)
        val rows = runCatching {
            client.from(PREFERENCES_TABLE)
                .select { filter { eq("user_id", userId) } }
                .decodeList<MultiDevicePreferenceRow>()
        }.getOrNull() ?: return
        // applyRemote returns Unit, so the elvis branch runs only when no chat row exists, and
        // then the local preferences are pushed.
        rows.firstOrNull { it.scope == chatScope(scopeId) }?.let { applyRemote(channelId, it.payload) }
            ?: pushChat(channelId)
        val remoteReadThrough = rows.firstOrNull { it.scope == readScope(scopeId) }
            ?.payload
            ?.long_(READ_THROUGH_FIELD)
            ?: 0L
        syncReadCursor(userId, channelId, scopeId, remoteReadThrough)
    }

    suspend fun pushChat(channelId: String, accountField: String? = null): Boolean {
        if (channelId.isBlank()) return false
        val userId = auth.remoteUserId().orEmpty()
        if (userId.isBlank()) return false
        val scopeId = canonicalScopeId(channelId)
        // Only scope ids that parse as UUIDs are written remotely.
        if (runCatching { UUID.fromString(scopeId) }.isFailure) return false
        val prefs = preferences.read(channelId)
        // Only "pinned", "muted" or "archived" trigger the RPC; null or any other field skips it
        // and counts as not updated.
        val accountUpdated = accountField in setOf("pinned", "muted", "archived") && runCatching {
            val value = when (accountField) {
                "pinned" -> prefs.pinnedChat
                "muted" -> prefs.muted
                else -> prefs.archived
            }
            client.postgrest.rpc(
                "set_my_comms_conversation_preference_v1",
                buildJsonObject {
                    put("p_conversation_id", scopeId)
                    put("p_field", accountField)
                    put("p_value", value)
                }
            )
            true
        }.getOrDefault(false)
        // Without entitlement the result reflects only the account RPC.
        if (!refreshEntitlement()) return accountUpdated
        val payload = buildJsonObject {
            put("muted", prefs.muted)
            put("archived", prefs.archived)
            put("pinned_chat", prefs.pinnedChat)
            // Sorted so the same set always serializes in the same order.
            put("pinned_message_ids", kotlinx.serialization.json.JsonArray(prefs.pinnedMessageIds.sorted().map { kotlinx.serialization.json.JsonPrimitive(it) }))
            put("default_timer", prefs.defaultTimer.name)
        }
        return runCatching {
            client.from(PREFERENCES_TABLE).upsert(
                value = MultiDevicePreferenceWrite(userId = userId, scope = chatScope(scopeId), payload = payload)
            ) {
                onConflict = "user_id,scope"
            }
            true
        }.getOrDefault(accountUpdated)
    }

    suspend fun pushReadState(channelId: String, readThroughMs: Long): Boolean {
        // A non-positive cursor is ignored entirely.
        if (channelId.isBlank() || readThroughMs <= 0L) return false
        val userId = auth.remoteUserId().orEmpty()
        if (userId.isBlank()) return false
        // The local cursor, message read marks and unread count are updated before any network
        // call, so they advance even when every remote write fails.
        incomingReadCursors.advanceAndApply(userId, channelId, readThroughMs) { through ->
            messages.markIncomingReadThrough(channelId, through, System.currentTimeMillis())
        }
        channels.setUnread(channelId, messages.unreadIncomingCountForChannel(channelId))
        val scopeId = canonicalScopeId(channelId)
        // The local update above runs even for channels whose scope is not a UUID.
        if (runCatching { UUID.fromString(scopeId) }.isFailure) return false
        val accountUpdated = runCatching {
            client.postgrest.rpc(
                "mark_my_comms_conversation_read_through_v2",
                buildJsonObject {
                    put("p_conversation_id", scopeId)
                    put("p_read_through_ms", readThroughMs)
                }
            )
            true
        }.getOrDefault(false)
        if (!refreshEntitlement()) return accountUpdated
        // A fetch error returns the RPC result without upserting; a missing row reads as 0.
        val remoteThrough = runCatching {
            client.from(PREFERENCES_TABLE)
                .select {
                    filter {
                        eq("user_id", userId)
                        eq("scope", readScope(scopeId))
                    }
                }
                .decodeList<MultiDevicePreferenceRow>()
                .singleOrNull()
                ?.payload
                ?.long_(READ_THROUGH_FIELD)
                ?: 0L
        }.getOrNull() ?: return accountUpdated
        val nextThrough = maxOf(remoteThrough, readThroughMs)
        // Example: remote 8000 and local 5000 give 8000, so nothing is written; remote 3000 and
        // local 5000 upsert 5000. The remote cursor never moves backward.
        if (nextThrough <= remoteThrough) return accountUpdated
        return upsertReadCursor(userId, scopeId, nextThrough) || accountUpdated
    }

    private suspend fun syncReadCursor(userId: String, channelId: String, canonicalId: String, remoteThrough: Long) {
        val localThrough = incomingReadCursors.through(
            userId, channelId, messages.latestReadIncomingTimestamp(channelId)
        ) ?: 0L
        // The larger cursor wins in one direction; equal values do nothing, and the upsert result
        // is ignored here.
        when {
            remoteThrough > localThrough -> applyReadThrough(userId, channelId, remoteThrough)
            localThrough > remoteThrough -> upsertReadCursor(userId, canonicalId, localThrough)
        }
    }

    /**
     * The conflict target keeps one row per user and scope, replacing the earlier cursor.
     */
    private suspend fun upsertReadCursor(userId: String, canonicalId: String, readThroughMs: Long): Boolean =
        runCatching {
            client.from(PREFERENCES_TABLE).upsert(
                value = MultiDevicePreferenceWrite(
                    userId,
                    readScope(canonicalId),
                    buildJsonObject { put(READ_THROUGH_FIELD, readThroughMs) }
                )
            ) {
                onConflict = "user_id,scope"
            }
            true
        }.getOrDefault(false)

    /**
     * Order matters: the cursor advances, messages up to it are marked read, the unread count is
     * recomputed from those marks, and the notification center refreshes the channel last.
     */
    private suspend fun applyReadThrough(userId: String, channelId: String, through: Long) {
        if (through <= 0L) return
        incomingReadCursors.advance(userId, channelId, through)
        messages.markIncomingReadThrough(
            channelId = channelId,
            through = through,
            readAt = System.currentTimeMillis()
        )
        channels.setUnread(channelId, messages.unreadIncomingCountForChannel(channelId))
        notifications.refreshMessagesForChannel(channelId)
    }

    /**
     * Falls back to the local id when the channel is unknown or has a blank remote id.
     */
    private suspend fun canonicalScopeId(channelId: String): String =
        channels.get(channelId)?.remoteConversationId?.takeIf { it.isNotBlank() } ?: channelId

    /**
     * Each field keeps its current local value when the payload lacks it or has the wrong type, so
     * a partial payload never resets other settings.
     */
    private fun applyRemote(channelId: String, payload: JsonObject) {
        val current = preferences.read(channelId)
        preferences.applySynced(
            channelId = channelId,
            muted = payload.bool("muted") ?: current.muted,
            archived = payload.bool("archived") ?: current.archived,
            pinnedChat = payload.bool("pinned_chat") ?: current.pinnedChat,
            pinnedMessageIds = payload.stringSet("pinned_message_ids") ?: current.pinnedMessageIds,
            defaultTimerName = payload.string("default_timer") ?: current.defaultTimer.name
        )
    }

    private fun chatScope(channelId: String) = "$CHAT_SCOPE_PREFIX$channelId"
    private fun readScope(channelId: String) = "$READ_SCOPE_PREFIX$channelId"

    private fun JsonObject.bool(name: String): Boolean? =
        this[name]?.jsonPrimitive?.booleanOrNull

    private fun JsonObject.long_(name: String): Long? =
        this[name]?.jsonPrimitive?.longOrNull

    /**
     * A blank string is treated as absent.
     */
    private fun JsonObject.string(name: String): String? =
        this[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    /**
     * jsonArray and jsonPrimitive throw on the wrong shape, and runCatching turns that into null,
     * so one bad element keeps the whole local set.
     */
    private fun JsonObject.stringSet(name: String): Set<String>? = runCatching {
        this[name]?.jsonArray
            ?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?.toSet()
    }.getOrNull()
    private companion object {
        const val PREFERENCES_TABLE = "comms_user_sync_preferences"
        const val ENTITLEMENTS_TABLE = "comms_multi_device_entitlements"
        const val CHAT_SCOPE_PREFIX = "chat:"
        const val READ_SCOPE_PREFIX = "read:"
        const val READ_THROUGH_FIELD = "read_through_ms"
        // One minute, in milliseconds, before the entitlement is re-queried.
        const val ENTITLEMENT_CACHE_MS = 60_000L
    }
}
