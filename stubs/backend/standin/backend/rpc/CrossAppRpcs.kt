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
