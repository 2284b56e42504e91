// Stand-in for the app's backend (see ../BackendStandIn.kt): calls, phone-number calls and call history (section 3.5).
// One `voip_call_history` row per call {call_id, caller_user_id, callee_user_id, call_type, status,
// started/answered/ended times, seen_by_callee}, written by either side as its call ends; the names
// shown come from the participants' profiles. Call numbers live in `call_preferences`
// {user_id, phone_e164, share}; a contact's number is given only to the people they trust, and
// only when they chose to share it.
package standin.backend.rpc

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import standin.backend.PgError
import standin.backend.RpcCall
import standin.backend.RpcRegistry
import standin.backend.VOID
import standin.backend.obj
import standin.backend.str
import standin.backend.with

object CallHistoryRpcs {
    private const val HISTORY = "voip_call_history"
    private const val PREFERENCES = "call_preferences"
    private val OUTCOMES = setOf("connected", "missed", "declined", "cancelled", "busy", "failed")
    private val E164 = Regex("^\\+[1-9][0-9]{6,14}$")

    fun register(rpcs: RpcRegistry) {
        rpcs["list_my_voip_call_history_v2"] = ::list
        rpcs["record_calls_v2_history_v1"] = ::record
        rpcs["mark_my_missed_voip_calls_seen_v2"] = { call ->
            val uid = call.user()
            call.db.update(HISTORY, { it.str("callee_user_id") == uid && it["seen_by_callee"] != JsonPrimitive(true) }) { it.with("seen_by_callee" to true) }
            VOID
        }
        rpcs["get_my_call_preferences"] = { call ->
            val uid = call.user()
            val row = call.db.first(PREFERENCES) { it.str("user_id") == uid }
            JsonArray(listOf(obj("phone" to row?.str("phone_e164").orEmpty(), "share" to (row?.get("share") ?: false))))
        }
        rpcs["update_my_call_preferences"] = { call ->
            val uid = call.user()
            val phone = call.stringOrNull("p_phone_e164").orEmpty().trim()
            if (phone.isNotEmpty() && !E164.matches(phone)) throw PgError(400, "22023", "phone number must be in +country code form")
            call.db.upsert(PREFERENCES, obj("user_id" to uid, "phone_e164" to phone.ifEmpty { null },
                "share" to (phone.isNotEmpty() && call.bool("p_share") == true)), conflict = listOf("user_id"))
            obj("status" to "saved")
        }
        rpcs["resolve_contact_call_target"] = ::resolve
    }

    private fun epochIso(ms: Long?) = ms?.let { Instant.ofEpochMilli(it).toString() }

    /** The caller's calls, either side, each named for the other participant. */
    private fun list(call: RpcCall): JsonArray {
        val uid = call.user()
        val rows = call.db.select(HISTORY) { it.str("caller_user_id") == uid || it.str("callee_user_id") == uid }
        return JsonArray(rows.sortedByDescending { it.str("created_at").orEmpty() }.map { row ->
            val caller = row.str("caller_user_id")!!
            val peer = if (caller == uid) row.str("callee_user_id")!! else caller
            obj(
                "call_id" to row.str("call_id"), "caller_user_id" to caller, "callee_user_id" to row.str("callee_user_id"),
                "peer_name" to GroupRpcs.person(call, peer).first, "call_type" to row.str("call_type"), "status" to row.str("status"),
                "created_at" to row.str("created_at"), "answered_at" to row.str("answered_at"), "ended_at" to row.str("ended_at"),
                "duration_seconds" to (row["duration_seconds"] ?: 0),
                // Your own outgoing calls need no attention; incoming ones until you have looked.
                "seen" to (caller == uid || row["seen_by_callee"] == JsonPrimitive(true)),
            )
        })
    }

    /**
     * One side's end of a call. The first record makes the row; the other side's record updates it,
     * except that a call either side saw connected stays connected, and the callee's missed or
     * declined stands over the caller's cancelled, whichever side records first.
     */
    private fun record(call: RpcCall): JsonObject {
        val uid = call.user()
        val callId = call.string("p_call_id")
        val peer = call.string("p_peer_user_id")
        val outcome = call.string("p_outcome")
        if (outcome !in OUTCOMES) throw PgError(400, "22023", "unknown call outcome")
        if (peer == uid || call.backend.auth.user(peer) == null) throw PgError(400, "23503", "peer is not a known user")
        val (caller, callee) = when (call.string("p_direction")) {
            "outgoing" -> uid to peer
            "incoming" -> peer to uid
            else -> throw PgError(400, "22023", "direction must be incoming or outgoing")
        }
        val started = call.long("p_started_at_epoch_ms") ?: throw PgError(400, "22023", "p_started_at_epoch_ms is required")
        val ended = call.long("p_ended_at_epoch_ms") ?: throw PgError(400, "22023", "p_ended_at_epoch_ms is required")
        val connected = call.long("p_connected_at_epoch_ms")?.takeIf { outcome == "connected" }
        val existing = call.db.first(HISTORY) { it.str("call_id") == callId }
        if (existing != null && (existing.str("caller_user_id") != caller || existing.str("callee_user_id") != callee)) {
            throw PgError(403, "42501", "not a participant of this call")
        }
        if (existing?.str("status") == "connected" && outcome != "connected") return obj("status" to "kept")
        if (existing?.str("status") in setOf("missed", "declined") && outcome == "cancelled") return obj("status" to "kept")
        call.db.upsert(HISTORY, obj(
            "call_id" to callId, "caller_user_id" to caller, "callee_user_id" to callee,
            "call_type" to (if (call.stringOrNull("p_call_type") == "video") "video" else "voice"), "status" to outcome,
            "created_at" to (existing?.str("created_at") ?: epochIso(started)), "answered_at" to epochIso(connected),
            "ended_at" to epochIso(ended), "duration_seconds" to (connected?.let { (ended - it) / 1000 } ?: 0),
        ), conflict = listOf("call_id"))
        return obj("status" to "recorded")
    }

    /**
     * The number [p_contact_user_id] shares with the caller, when the caller is a contact they
     * trust; no row otherwise (the app then says the contact has not shared one).
     */
    private fun resolve(call: RpcCall): JsonArray {
        val uid = call.user()
        val contact = call.string("p_contact_user_id")
        val trusted = listOf("contacts", ContactRpcs.HUB).any { table ->
            call.db.first(table) { it.str("owner_user_id") == contact && it.str("contact_user_id") == uid && it.str("trust_status") != "blocked" } != null
        }
        val shared = call.db.first(PREFERENCES) { it.str("user_id") == contact && it["share"] == JsonPrimitive(true) }?.str("phone_e164")
        return JsonArray(listOfNotNull(shared?.takeIf { trusted }?.let { obj("phone" to it) }))
    }
}
