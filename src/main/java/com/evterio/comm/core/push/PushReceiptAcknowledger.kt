/*
 * Sends push-receipt acknowledgements to a server RPC and keeps every (event, stage) pair in a
 * private SharedPreferences string set until a call for it succeeds, so receipts survive failures
 * and restarts. acknowledge queues the pair first, then checks auth and device registration, calls
 * the RPC, and removes the entry only after the call returns. flushPending replays the stored set
 * later in stage order. All reads and writes of the set go through one lock.
 */
package com.evterio.comm.core.push

import android.content.Context
import android.content.SharedPreferences
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.remote.SupabaseAuthManager
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Singleton
class PushReceiptAcknowledger @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identity: LocalIdentityManager,
    private val diagnostics: SafeDiagnostics,
    @ApplicationContext context: Context,
) {
    /**
     * Holds the pending set under KEY_PENDING; each entry has the form "<eventId>::<stage wire>".
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Guards each read-modify-write of the pending set so concurrent queue and remove calls can't
     * overwrite each other's copy.
     */
    private val lock = Any()

    /**
     * Returns true only when the RPC succeeded; false means the id was rejected or the receipt is
     * still queued.
     */
    suspend fun acknowledge(eventId: String, stage: PushReceiptStage): Boolean {
        if (!eventId.validUuid()) return false
        // Queued before the auth and device checks, so a receipt that can't be sent now stays
        // stored for flushPending.
        queue(eventId, stage)
        if (!auth.ensureAuthenticated()) return false
        val local = identity.getOrCreate()
        // Each of these early returns leaves the queued entry in place.
        if (!local.remoteDeviceRegistered || !local.deviceId.validUuid()) return false

        return runCatching {
            client.postgrest.rpc(
                function = "ack_my_comms_push_received_v1",
                parameters = buildJsonObject {
                    put("p_event_id", eventId)
                    put("p_device_id", local.deviceId)
                    put("p_stage", stage.wire)
                },
            )
            // Reached only if rpc returns without throwing; an exception keeps the entry queued
            // and yields false through onFailure.
            remove(eventId, stage)
            diagnostics.record(
                "PUSH",
                "RECEIPT_${stage.name.uppercase()} · Push receipt recorded · ${eventId.take(8)}",
            )
        }.fold(
            onSuccess = { true },
            onFailure = {
                diagnostics.record(
                    "PUSH",
                    "RECEIPT_PENDING · Push receipt pending retry · ${eventId.take(8)}",
                )
                false
            },
        )
    }

    suspend fun flushPending() {
        // Copies the set under the lock, so the loop works on a snapshot and entries added
        // meanwhile wait for the next flush.
        val pending = synchronized(lock) {
            preferences.getStringSet(KEY_PENDING, emptySet()).orEmpty().toSet()
        }
        // Earlier stages are replayed first; unknown stages go last.
        pending.sortedBy {
            when (it.substringAfterLast(SEPARATOR, "")) {
                PushReceiptStage.DeviceReceived.wire -> 0
                PushReceiptStage.NotificationPosted.wire -> 1
                PushReceiptStage.DeviceSynced.wire -> 2
                else -> 3
            }
        }.forEach { raw ->
            val eventId = raw.substringBeforeLast(SEPARATOR, "")
            val stage = PushReceiptStage.entries.firstOrNull { it.wire == raw.substringAfterLast(SEPARATOR, "") }
            // Malformed entries are discarded rather than retried forever; valid ones go through
            // acknowledge, which re-adds the same string (a no-op in a set) and removes it on
            // success.
            if (stage == null || !eventId.validUuid()) removeRaw(raw) else acknowledge(eventId, stage)
        }
    }

    private fun queue(eventId: String, stage: PushReceiptStage) {
        synchronized(lock) {
            val values = preferences.getStringSet(KEY_PENDING, emptySet()).orEmpty().toMutableSet()
            // Queueing the same pair twice leaves a single entry.
            values += "$eventId$SEPARATOR${stage.wire}"
            // The set is edited as a copy from toMutableSet, since the set returned by
            // getStringSet must not be changed in place.
            preferences.edit().putStringSet(KEY_PENDING, values).apply()
        }
    }

    private fun remove(eventId: String, stage: PushReceiptStage) {
        removeRaw("$eventId$SEPARATOR${stage.wire}")
    }

    private fun removeRaw(value: String) {
        synchronized(lock) {
            val values = preferences.getStringSet(KEY_PENDING, emptySet()).orEmpty().toMutableSet()
            // Skips the write when the entry is absent.
            if (values.remove(value)) {
                preferences.edit().putStringSet(KEY_PENDING, values).apply()
            }
        }
    }

    /**
     * Accepts hyphenated UUIDs of versions 1–5 whose variant digit is 8, 9, a or b, in either
     * case.
     */
    private fun String.validUuid(): Boolean =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$").matches(this)

    private companion object {
        const val PREFS = "anonincog_push_receipts"
        const val KEY_PENDING = "pending_receipts"
        const val SEPARATOR = "::"
    }
}
