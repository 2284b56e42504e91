// Stand-in for the app's backend (see ../BackendStandIn.kt): community and contact SOS (section 3.10).
package standin.backend.rpc

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import standin.backend.PgError
import standin.backend.RpcCall
import standin.backend.RpcRegistry
import standin.backend.VOID
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.str
import standin.backend.uuid
import standin.backend.with

/**
 * Community SOS: each user's reception switch (`community_sos_receivers`), the events sent to
 * everyone within their radius (`community_sos_events`, status active or ended) and the receivers'
 * acknowledgements (`community_sos_acks`). The app never sends a receiver's position, so a
 * receiver is placed at its own latest SOS when it has one; without one every active event of
 * another user is listed. Contact SOS rows (`comms_contact_sos_events`, written by the sending
 * app) are listed to their sender and their recipient.
 */
object SosRpcs {
    const val RECEIVERS = "community_sos_receivers"
    const val EVENTS = "community_sos_events"
    const val ACKS = "community_sos_acks"
    const val CONTACT_EVENTS = "comms_contact_sos_events"

    fun register(rpcs: RpcRegistry) {
        rpcs["get_community_sos_state"] = { call ->
            val uid = call.user()
            JsonArray(listOf(obj("receive_enabled" to receiving(call, uid), "active_event_id" to active(call, uid)?.str("event_id"))))
        }
        rpcs["set_community_sos_receive"] = { call ->
            val uid = call.user()
            val enabled = call.bool("p_enabled") ?: throw PgError(400, "22023", "p_enabled is required")
            call.db.upsert(RECEIVERS, obj("user_id" to uid, "receive_enabled" to enabled, "updated_at" to nowIso()), listOf("user_id"))
            VOID
        }
        rpcs["list_nearby_community_sos"] = { call -> nearby(call, call.user()) }
        rpcs["send_community_sos"] = { call -> send(call, call.user()) }
        rpcs["end_community_sos"] = { call ->
            val uid = call.user()
            val eventId = call.string("p_event_id")
            val ended = call.db.update(EVENTS, { it.str("event_id") == eventId && it.str("sender_user_id") == uid && it.str("status") == "active" }) {
                it.with("status" to "ended", "ended_at" to nowIso())
            }
            if (ended.isEmpty()) throw PgError(404, "P0002", "no active SOS of yours with this id")
            VOID
        }
        rpcs["acknowledge_community_sos"] = { call ->
            val uid = call.user()
            val eventId = call.string("p_event_id")
            val event = call.db.first(EVENTS) { it.str("event_id") == eventId && it.str("status") == "active" }
                ?: throw PgError(404, "P0002", "SOS not found or no longer active")
            if (event.str("sender_user_id") == uid) throw PgError(400, "22023", "cannot acknowledge your own SOS")
            call.db.upsert(ACKS, obj("event_id" to eventId, "user_id" to uid, "response" to (call.stringOrNull("p_response") ?: "ACK"), "created_at" to nowIso()),
                listOf("event_id", "user_id"))
            VOID
        }
        rpcs["list_my_comms_contact_sos_chat_v1"] = { call ->
            val uid = call.user()
            JsonArray(call.db.select(CONTACT_EVENTS) { it.str("sender_user_id") == uid || it.str("recipient_user_id") == uid }
                .sortedBy { it.str("created_at") }
                .map { row ->
                    val outgoing = row.str("sender_user_id") == uid
                    JsonObject(row - "sender_user_id" - "recipient_user_id").with(
                        "peer_user_id" to row.str(if (outgoing) "recipient_user_id" else "sender_user_id"),
                        "outgoing" to outgoing,
                    )
                })
        }
    }

    private fun receiving(call: RpcCall, uid: String) =
        call.db.first(RECEIVERS) { it.str("user_id") == uid }?.let { (it["receive_enabled"] as? JsonPrimitive)?.content == "true" } ?: false

    private fun active(call: RpcCall, uid: String) =
        call.db.select(EVENTS) { it.str("sender_user_id") == uid && it.str("status") == "active" }.maxByOrNull { it.str("created_at").orEmpty() }

    private fun JsonObject.number(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull

    /** A new active event for the caller (ending any earlier one) at the position it sent. */
    private fun send(call: RpcCall, uid: String): JsonElement {
        val latitude = (call.params["p_latitude"] as? JsonPrimitive)?.doubleOrNull ?: throw PgError(400, "22023", "p_latitude is required")
        val longitude = (call.params["p_longitude"] as? JsonPrimitive)?.doubleOrNull ?: throw PgError(400, "22023", "p_longitude is required")
        call.db.update(EVENTS, { it.str("sender_user_id") == uid && it.str("status") == "active" }) { it.with("status" to "ended", "ended_at" to nowIso()) }
        val id = uuid()
        val profile = call.db.first("profiles") { it.str("id") == uid }
        call.db.insert(EVENTS, obj(
            "id" to id,
            "event_id" to id,
            "sender_user_id" to uid,
            "sender_callsign" to (profile?.str("callsign") ?: ""),
            "category" to (call.stringOrNull("p_category") ?: "Emergency"),
            "message" to call.stringOrNull("p_message"),
            "people_count" to (call.long("p_people_count") ?: 1),
            "help_needed" to call.stringOrNull("p_help_needed"),
            "latitude" to latitude,
            "longitude" to longitude,
            "accuracy_m" to (call.params["p_accuracy_m"] as? JsonPrimitive)?.doubleOrNull,
            "radius_m" to (call.long("p_radius_m") ?: 5_000),
            "status" to "active",
            "created_at" to nowIso(),
        ))
        return VOID
    }

    /** Active events of others that reach the caller, nearest first, with their acknowledgement count. */
    private fun nearby(call: RpcCall, uid: String): JsonArray {
        if (!receiving(call, uid)) return JsonArray(emptyList())
        val here = call.db.select(EVENTS) { it.str("sender_user_id") == uid }.maxByOrNull { it.str("created_at").orEmpty() }
        return JsonArray(call.db.select(EVENTS) { it.str("sender_user_id") != uid && it.str("status") == "active" }
            .mapNotNull { event ->
                val distance = here?.let { metres(it.number("latitude")!!, it.number("longitude")!!, event.number("latitude")!!, event.number("longitude")!!) }
                if (distance != null && distance > (event.number("radius_m") ?: 5_000.0)) return@mapNotNull null
                event.with("distance_m" to distance, "ack_count" to call.db.select(ACKS) { it.str("event_id") == event.str("event_id") }.size)
            }
            .sortedBy { (it["distance_m"] as? JsonPrimitive)?.doubleOrNull ?: 0.0 })
    }

    /** Great-circle distance in metres. */
    private fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = Math.toRadians(1.0)
        val a = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).pow(2)
        return 2 * 6_371_000 * asin(sqrt(a))
    }
}
