// Stand-in for the app's backend (see ../BackendStandIn.kt): the calls backend's RPCs
// (notes/backend.md section 3.5, 47-50). Voice signals live in the calls project's
// `calls_v2_signals` (realtime to the recipient): one row per envelope, with the routing columns
// the realtime filter names (`recipient_user_id`, ...) and the envelope itself under `envelope`, as
// the app's realtime insert collector reads it (section 4.3). Video signals are kept the same way
// beside them; each inbox read hands a signal to a device once.
package standin.backend.rpc

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import standin.backend.PgError
import standin.backend.RpcCall
import standin.backend.RpcRegistry
import standin.backend.obj
import standin.backend.str

object CallsRpcs {
    private const val VOICE = "calls_v2_signals"
    private const val VIDEO = "calls_v2_video_signals"
    private const val DELIVERIES = "calls_v2_deliveries"

    fun register(rpcs: RpcRegistry) {
        rpcs["send_calls_v2_signal_v1"] = { call -> send(call, VOICE) }
        rpcs["read_calls_v2_inbox_v1"] = { call -> read(call, VOICE) }
        rpcs["send_calls_v2_video_signal_v1"] = { call -> send(call, VIDEO) }
        rpcs["read_calls_v2_video_inbox_v1"] = { call -> read(call, VIDEO) }
    }

    /** Stores the envelope as it came (its sender must be the caller); a repeated message id is accepted once. */
    private fun send(call: RpcCall, table: String): JsonPrimitive {
        val uid = call.user()
        val envelope = call.obj("p_envelope") ?: throw PgError(400, "22023", "p_envelope is required")
        val messageId = envelope.str("messageId") ?: throw PgError(400, "22023", "messageId is required")
        if (envelope.str("senderUserId") != uid) throw PgError(403, "42501", "sender must be the signed-in user")
        val recipient = envelope.str("recipientUserId")
        if (recipient.isNullOrBlank() || recipient == uid) throw PgError(400, "22023", "recipient must be another user")
        if (call.db.first(table) { it.str("id") == messageId } == null) {
            call.db.insert(table, obj(
                "id" to messageId,
                "call_id" to envelope.str("callId"),
                "sender_user_id" to uid,
                "recipient_user_id" to recipient,
                "recipient_device_id" to envelope.str("recipientDeviceId"),
                "message_type" to envelope.str("messageType"),
                "expires_at_epoch_ms" to (envelope["expiresAtEpochMs"] as? JsonPrimitive)?.longOrNull,
                "created_at_epoch_ms" to (envelope["createdAtEpochMs"] as? JsonPrimitive)?.longOrNull,
                "envelope" to envelope,
            ))
        }
        return JsonPrimitive(true)
    }

    /** Unexpired signals for the caller on this device (or any device), not seen and not handed out before. */
    private fun read(call: RpcCall, table: String): JsonObject {
        val uid = call.user()
        val device = call.string("p_device_id")
        val seen = call.strings("p_seen_ids").toSet()
        val now = Instant.now().toEpochMilli()
        val delivered = call.db.select(DELIVERIES) { it.str("device_id") == device }.mapNotNull { it.str("message_id") }.toSet()
        val rows = call.db.select(table) { row ->
            row.str("recipient_user_id") == uid &&
                (row.str("recipient_device_id") == null || row.str("recipient_device_id") == device) &&
                ((row["expires_at_epoch_ms"] as? JsonPrimitive)?.longOrNull ?: 0) > now &&
                row.str("id").let { it !in seen && it !in delivered }
        }.sortedBy { (it["created_at_epoch_ms"] as? JsonPrimitive)?.longOrNull ?: 0 }
        rows.forEach { call.db.insert(DELIVERIES, obj("message_id" to it.str("id"), "device_id" to device)) }
        return obj("auth_user_id" to uid, "server_now_epoch_ms" to now, "signals" to JsonArray(rows.mapNotNull { it["envelope"] as? JsonObject }))
    }
}
