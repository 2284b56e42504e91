// Stand-in for the app's backend (see ../BackendStandIn.kt): history link (section 3.8).
package standin.backend.rpc

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import standin.backend.Db
import standin.backend.PgError
import standin.backend.RpcCall
import standin.backend.RpcRegistry
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.str
import standin.backend.with

/**
 * A newly linked device of the same account (the web client) asks for the message history: it
 * writes a `history_link_requests` row {id, user_id, target_device_id, verification_code, status
 * pending, created_at, expires_at?}. The account's phone (the source device) lists the pending
 * requests, approves or declines one, then re-wraps, batch by batch, the message keys it holds
 * (its `message_key_envelopes`) for the target device's public key; the new envelopes go into
 * `message_key_envelopes` under the target device, where the new device reads them.
 */
object HistoryLinkRpcs {
    const val REQUESTS = "history_link_requests"
    private const val ENVELOPES = "message_key_envelopes"

    fun register(rpcs: RpcRegistry) {
        rpcs["list_pending_history_link_requests_v1"] = { call ->
            val uid = call.user()
            ownDevice(call, uid, call.string("p_source_device_id"))
            val requests = call.db.select(REQUESTS) { it.str("user_id") == uid && it.str("status") in setOf("pending", "approved") && !expired(it) }
                .sortedBy { it.str("created_at") }
                .map { request ->
                    val target = call.db.first("devices") { it.str("id") == request.str("target_device_id") }
                    obj(
                        "request_id" to request.str("id"),
                        "status" to request.str("status"),
                        "verification_code" to request.str("verification_code"),
                        "target_device_id" to request.str("target_device_id"),
                        "target_device_name" to (target?.str("device_name") ?: "Web device"),
                        "target_fingerprint" to target?.str("key_fingerprint").orEmpty(),
                        "created_at" to request.str("created_at"),
                        "expires_at" to request.str("expires_at"),
                        "rewrapped_count" to rewrapped(call.db, uid, request).size,
                    )
                }
            obj("success" to true, "requests" to requests)
        }
        rpcs["respond_history_link_request_v1"] = { call ->
            val uid = call.user()
            val source = call.string("p_source_device_id")
            ownDevice(call, uid, source)
            val approve = call.bool("p_approve") ?: throw PgError(400, "22023", "p_approve is required")
            val request = request(call, uid)
            if (request.str("status") != "pending" || expired(request)) throw PgError(409, "P0001", "history link request is no longer pending")
            val status = if (approve) "approved" else "declined"
            call.db.update(REQUESTS, { it.str("id") == request.str("id") }) {
                it.with("status" to status, "source_device_id" to source, "responded_at" to nowIso())
            }
            obj("success" to true, "request_id" to request.str("id"), "status" to status)
        }
        rpcs["get_history_link_work_v1"] = { call ->
            val uid = call.user()
            val request = approved(call, uid)
            val limit = (call.long("p_limit") ?: 100L).coerceIn(1L, 500L).toInt()
            val target = call.db.first("devices") { it.str("id") == request.str("target_device_id") && it.str("user_id") == uid }
            val items = pending(call.db, uid, request).take(limit).map { (message, envelope) ->
                obj(
                    "message_id" to message.str("id"),
                    "conversation_id" to message.str("conversation_id"),
                    "sender_user_id" to message.str("sender_user_id"),
                    "sender_device_id" to message.str("sender_device_id"),
                    "encryption_version" to ((message["encryption_version"] as? JsonPrimitive)?.intOrNull ?: 2),
                    "source_encrypted_key" to envelope.str("encrypted_key"),
                    "key_version" to ((envelope["key_version"] as? JsonPrimitive)?.intOrNull ?: 1),
                )
            }
            obj(
                "success" to (target?.str("public_key") != null),
                "request_id" to request.str("id"),
                "status" to request.str("status"),
                "target_device_id" to request.str("target_device_id"),
                "target_public_key" to target?.str("public_key").orEmpty(),
                "items" to items,
            )
        }
        rpcs["submit_history_rewrap_v1"] = { call ->
            val uid = call.user()
            val request = approved(call, uid)
            val open = pending(call.db, uid, request).associate { (message, _) -> message.str("id") to message }
            val rows = call.array("p_rows").map { it.jsonObject }
            rows.forEach { row ->
                val messageId = row.str("message_id")
                if (messageId !in open) throw PgError(400, "22023", "message $messageId is not part of this history link")
                if (row.str("encrypted_key").isNullOrBlank()) throw PgError(400, "22023", "encrypted_key is required")
            }
            rows.forEach { row ->
                call.db.insert(ENVELOPES, obj(
                    "message_id" to row.str("message_id"),
                    "device_id" to request.str("target_device_id"),
                    "encrypted_key" to row.str("encrypted_key"),
                    "key_version" to ((row["key_version"] as? JsonPrimitive)?.intOrNull ?: 1),
                ))
            }
            obj("success" to true, "request_id" to request.str("id"), "status" to request.str("status"))
        }
        rpcs["complete_history_link_v1"] = { call ->
            val uid = call.user()
            val request = approved(call, uid)
            val remaining = pending(call.db, uid, request).size
            val status = if (remaining == 0) "completed" else "approved"
            call.db.update(REQUESTS, { it.str("id") == request.str("id") }) { it.with("status" to status) }
            obj(
                "success" to (remaining == 0),
                "request_id" to request.str("id"),
                "status" to status,
                "remaining_count" to remaining,
                "unavailable_count" to unavailable(call.db, uid, request),
                "rewrapped_count" to rewrapped(call.db, uid, request).size,
            )
        }
    }

    private fun expired(request: JsonObject) =
        request.str("expires_at")?.let { runCatching { java.time.Instant.parse(it).isBefore(java.time.Instant.now()) }.getOrDefault(false) } ?: false

    private fun ownDevice(call: RpcCall, uid: String, deviceId: String) {
        if (call.db.first("devices") { it.str("id") == deviceId && it.str("user_id") == uid && it.str("revoked_at") == null } == null) {
            throw PgError(403, "42501", "source device is not an active device of this account")
        }
    }

    private fun request(call: RpcCall, uid: String): JsonObject {
        val id = call.string("p_request_id")
        return call.db.first(REQUESTS) { it.str("id") == id && it.str("user_id") == uid }
            ?: throw PgError(404, "P0002", "history link request not found")
    }

    /** The request, approved by the calling source device. */
    private fun approved(call: RpcCall, uid: String): JsonObject {
        val source = call.string("p_source_device_id")
        ownDevice(call, uid, source)
        val request = request(call, uid)
        if (request.str("status") !in setOf("approved", "completed") || request.str("source_device_id") != source) {
            throw PgError(409, "P0001", "history link request is not approved for this device")
        }
        return request
    }

    /** The messages of the account's conversations, oldest first. */
    private fun history(db: Db, uid: String): List<JsonObject> =
        db.select("messages") { db.isMember(uid, it.str("conversation_id")) }.sortedBy { it.str("created_at") }

    private fun envelope(db: Db, messageId: String?, deviceId: String?) =
        db.first(ENVELOPES) { it.str("message_id") == messageId && it.str("device_id") == deviceId }

    /** Messages the source device holds a key for and the target device does not, with that key. */
    private fun pending(db: Db, uid: String, request: JsonObject): List<Pair<JsonObject, JsonObject>> =
        history(db, uid).mapNotNull { message ->
            val source = envelope(db, message.str("id"), request.str("source_device_id")) ?: return@mapNotNull null
            if (envelope(db, message.str("id"), request.str("target_device_id")) != null) null else message to source
        }

    private fun rewrapped(db: Db, uid: String, request: JsonObject) =
        history(db, uid).filter { envelope(db, it.str("id"), request.str("target_device_id")) != null }

    /** Messages neither device holds a key for: nothing on the phone can restore them. */
    private fun unavailable(db: Db, uid: String, request: JsonObject) =
        history(db, uid).count {
            envelope(db, it.str("id"), request.str("source_device_id")) == null && envelope(db, it.str("id"), request.str("target_device_id")) == null
        }
}
