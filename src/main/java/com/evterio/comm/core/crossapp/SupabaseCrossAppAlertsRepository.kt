/*
 * Fetches cross-app events addressed to the comms app through a Supabase Postgres RPC, converts
 * each row into a CrossAppEvent, and reports recipient state changes back through a second RPC.
 * refresh decodes projection rows, flattens their JSON objects into string maps with the private
 * helpers, and fills in defaults for missing or unrecognised fields. transition sends an event's
 * id and canonical revision with a transition name, and returns the one row the server sends back.
 * Both methods return Result instead of throwing, and the class keeps no state besides the client.
 */
package com.evterio.comm.core.crossapp

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant

class SupabaseCrossAppAlertsRepository(private val client: SupabaseClient) {
    /**
     * Any failure in the call, in decoding or in mapping rows ends up as a failed Result instead
     * of an exception.
     */
    suspend fun refresh(): Result<List<CrossAppEvent>> = runCatching {
        val rows = client.postgrest.rpc(
            function = "list_my_cross_app_events_v4",
            parameters = buildJsonObject {
                put("p_app", "comms")
                put("p_after_projection_revision", -1)
            },
        ).decodeAs<List<CrossAppProjectionRow>>()
        rows.map { row ->
            val routing = jsonStringMap(row.actionPayload).toMutableMap().apply {
                // This key is written after the payload entries are copied, so it replaces any
                // source_event_ref value the payload carried.
                put("source_event_ref", row.sourceEventRef)
            }
            // Fields fall back when data is missing or bad. The command id is the first of
            // command_id, command and command_type that is present, and unparsable timestamps
            // become null. createdAt becomes 0, so "not-a-date" gives 0L. Unknown priority and
            // notification-state strings become NORMAL and PENDING, an empty relay history becomes
            // the source app alone, and safePreview is dropped unless previewAllowed is true.
            CrossAppEvent(
                eventId = row.eventId,
                eventRevision = row.eventRevision,
                canonicalRevision = row.canonicalRevision,
                stateRevision = row.projectionRevision,
                lastReconciledCanonicalRevision = row.lastReconciledCanonicalRevision,
                sourceApp = row.sourceApp,
                originalSourceApp = row.originalSourceApp,
                destinationApp = row.destinationApp,
                eventType = row.eventType,
                commandId = routing["command_id"] ?: routing["command"] ?: routing["command_type"],
                responseCode = routing["response_code"],
                senderUserId = row.senderUserId,
                senderDisplayName = routing["sender_display_name"] ?: routing["sender_callsign"],
                conversationId = row.conversationRef,
                teamId = row.teamRef,
                groupId = row.groupRef,
                latitude = row.latitude,
                longitude = row.longitude,
                locationRef = row.locationRef,
                createdAtEpochMs = row.createdAt.epochMs() ?: 0L,
                priority = runCatching { CrossAppPriority.valueOf(row.priority.uppercase()) }.getOrDefault(CrossAppPriority.NORMAL),
                deepLink = row.deepLink,
                actionPayload = routing,
                notificationState = runCatching { CrossAppNotificationState.valueOf(row.notificationState.uppercase()) }.getOrDefault(CrossAppNotificationState.PENDING),
                readAtEpochMs = row.readAt.epochMs(),
                openedAtEpochMs = row.openedAt.epochMs(),
                dismissedAtEpochMs = row.notificationDismissedAt.epochMs(),
                acknowledgedAtEpochMs = row.acknowledgedAt.epochMs(),
                resolvedAtEpochMs = row.resolvedAt.epochMs(),
                consumedAtEpochMs = row.consumedAt.epochMs(),
                expiresAtEpochMs = row.expiresAt.epochMs(),
                relayHistory = row.relayHistory.ifEmpty { listOf(row.sourceApp) },
                provenance = jsonStringMap(row.provenance),
                previewAllowed = row.previewAllowed,
                safePreview = row.safePreview.takeIf { row.previewAllowed },
            )
        }
    }

    /**
     * single() throws when the RPC returns zero rows or more than one, which surfaces as a failed
     * Result.
     */
    suspend fun transition(event: CrossAppEvent, transition: CrossAppRecipientTransition): Result<CrossAppTransitionRpcRow> = runCatching {
        client.postgrest.rpc(
            function = "transition_my_cross_app_event_v3",
            parameters = buildJsonObject {
                put("p_event_id", event.eventId)
                put("p_destination_app", "comms")
                put("p_canonical_revision", event.canonicalRevision)
                // Each enum constant maps to a lowercase wire name; because this when is used as
                // an expression, a new constant will not compile until it has a branch here.
                put("p_transition", when (transition) {
                    CrossAppRecipientTransition.DISMISSED -> "dismissed"
                    CrossAppRecipientTransition.OPENED -> "opened"
                    CrossAppRecipientTransition.READ -> "read"
                    CrossAppRecipientTransition.ACKNOWLEDGED -> "acknowledged"
                    CrossAppRecipientTransition.CLEAR_FOR_ME -> "clear_for_me"
                })
            },
        ).decodeAs<List<CrossAppTransitionRpcRow>>().single()
    }

    // Keeps only entries whose values are JSON primitives with non-null content.
    private fun jsonStringMap(value: JsonObject): Map<String, String> = value.mapNotNull { (key, raw) ->
        runCatching { raw.jsonPrimitive.contentOrNull }.getOrNull()?.let { key to it }
    }.toMap()

    /**
     * Gives null for a null string and for any text Instant.parse rejects, so callers cannot tell
     * the two cases apart.
     */
    private fun String?.epochMs(): Long? = this?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
}
