// Stand-in for the app's backend (see ../BackendStandIn.kt): cross-app events (section 3.11).
package standin.backend.rpc

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import standin.backend.PgError
import standin.backend.RpcCall
import standin.backend.RpcRegistry
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.str
import standin.backend.with

/**
 * Events the sister apps (Nav, Evac, Survival) raise for a user, as each destination app's
 * projection of them: one row per event and recipient in `cross_app_events`, written by the
 * source app, carrying the projection columns the app decodes plus `recipient_user_id`. Listing
 * returns the caller's projections for one app newer than the given revision, leaving out those
 * it cleared; a transition stamps the projection and moves its revision on.
 */
object CrossAppRpcs {
    const val EVENTS = "cross_app_events"
    const val REQUESTS = "comms_cross_app_requests"
    const val ROAM_INVITES = "roam_chat_invites"

    fun register(rpcs: RpcRegistry) {
        rpcs["list_my_cross_app_events_v4"] = { call ->
            val uid = call.user()
            val app = call.string("p_app")
            val after = call.long("p_after_projection_revision") ?: -1
            JsonArray(call.db.select(EVENTS) { row ->
                row.str("recipient_user_id") == uid && row.str("destination_app") == app &&
                    row.revision("projection_revision") > after && row.str("notification_state") != "cleared"
            }.sortedByDescending { it.str("created_at") }.map { JsonObject(it - "recipient_user_id") })
        }
        rpcs["transition_my_cross_app_event_v3"] = { call -> transition(call) }
        // Requests the sister apps leave for Comms to apply to its own messages (opened, read,
        // cleared): the caller's rows of `comms_cross_app_requests` still pending.
        rpcs["list_my_pending_comms_cross_app_requests_v1"] = { call ->
            val uid = call.user()
            JsonArray(call.db.select(REQUESTS) { it.str("user_id") == uid && it.str("status") == "pending" }
                .map { obj(
                    "request_key" to it.str("request_key"), "event_id" to it.str("event_id"), "transition" to it.str("transition"),
                    "source_message_id" to it.str("source_message_id"), "conversation_id" to it.str("conversation_id"),
                    "requested_canonical_revision" to it.revision("requested_canonical_revision"), "status" to "pending",
                    "attempt_count" to it.revision("attempt_count"),
                ) })
        }
        // Confirms one request as applied: the first confirmation applies it, a repeat reports it
        // already applied, an unknown key is rejected.
        rpcs["confirm_my_comms_cross_app_message_state_v1"] = { call ->
            val uid = call.user()
            val key = call.string("p_request_key")
            val mine = { row: JsonObject -> row.str("request_key") == key && row.str("user_id") == uid }
            val row = call.db.first(REQUESTS, mine)
            val outcome = when (row?.str("status")) {
                null -> "REJECTED"
                "pending" -> "CONFIRMED"
                else -> "ALREADY_APPLIED"
            }
            if (outcome == "CONFIRMED") call.db.update(REQUESTS, mine) { it.with("status" to "confirmed") }
            val canonical = row?.revision("requested_canonical_revision") ?: 0
            JsonArray(listOf(obj("outcome" to outcome, "result_code" to outcome.lowercase(), "canonical_revision" to canonical, "projection_revision" to canonical)))
        }
        // Trip invites Roam sent between the caller and a contact (`roam_chat_invites`, written by
        // Roam), each seen from the caller's side.
        rpcs["list_my_roam_chat_invites_v1"] = { call ->
            val uid = call.user()
            JsonArray(call.db.select(ROAM_INVITES) { it.str("sender_user_id") == uid || it.str("recipient_user_id") == uid }
                .sortedByDescending { it.str("last_sent_at") }
                .map { row ->
                    val outgoing = row.str("sender_user_id") == uid
                    row.with("peer_user_id" to if (outgoing) row.str("recipient_user_id") else row.str("sender_user_id"), "outgoing" to outgoing)
                })
        }
    }

    private fun JsonObject.revision(key: String) = (this[key] as? JsonPrimitive)?.longOrNull ?: 0

    private fun transition(call: RpcCall): JsonArray {
        val uid = call.user()
        val eventId = call.string("p_event_id")
        val app = call.string("p_destination_app")
        val mine = { row: JsonObject -> row.str("event_id") == eventId && row.str("recipient_user_id") == uid && row.str("destination_app") == app }
        val row = call.db.first(EVENTS, mine) ?: throw PgError(404, "P0002", "cross-app event not found")
        val now = nowIso()
        val stamp: Array<Pair<String, Any?>> = when (call.string("p_transition")) {
            "opened" -> arrayOf("projected_opened_at" to (row.str("projected_opened_at") ?: now))
            "read" -> arrayOf("projected_read_at" to (row.str("projected_read_at") ?: now))
            "acknowledged" -> arrayOf("projected_acknowledged_at" to (row.str("projected_acknowledged_at") ?: now))
            "dismissed" -> arrayOf("notification_state" to "dismissed", "notification_dismissed_at" to now)
            "clear_for_me" -> arrayOf("notification_state" to "cleared")
            else -> throw PgError(400, "22023", "unknown transition")
        }
        // A request made against an older canonical revision still applies; it is reported as such.
        val stale = (call.long("p_canonical_revision") ?: 0) < row.revision("canonical_revision")
        val updated = call.db.update(EVENTS, mine) { it.with(*stamp, "projection_revision" to row.revision("projection_revision") + 1) }.single()
        return JsonArray(listOf(obj(
            "event_id" to eventId,
            "canonical_owner" to (updated.str("original_source_app") ?: updated.str("source_app")),
            "disposition" to if (stale) "applied_stale" else "applied",
            "request_key" to null,
            "projection_revision" to updated.revision("projection_revision"),
            "canonical_revision" to updated.revision("canonical_revision"),
            "notification_state" to (updated.str("notification_state") ?: "pending"),
        )))
    }
}
