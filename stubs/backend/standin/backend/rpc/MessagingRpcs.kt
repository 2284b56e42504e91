// Stand-in for the app's backend (see ../BackendStandIn.kt): messaging and conversations (section 3.1),
// message reactions (3.6, 66-67) and typing/presence (3.12, 117-119).
package standin.backend.rpc

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import standin.backend.Db
import standin.backend.PgError
import standin.backend.RpcCall
import standin.backend.RpcRegistry
import standin.backend.VOID
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.str
import standin.backend.uuid
import standin.backend.with

object MessagingRpcs {
    fun register(rpcs: RpcRegistry) {
        rpcs["send_encrypted_message_v4"] = ::send
        rpcs["edit_encrypted_message_v2"] = ::edit
        rpcs["edit_encrypted_message"] = ::editLegacyShaped
        rpcs["delete_message_for_everyone_v1"] = ::deleteForEveryone
        rpcs["burn_read_messages_on_leave_v2"] = ::burnOnLeave
        rpcs["create_direct_conversation_v4"] = ::createDirect
        rpcs["hide_conversation_for_me_v1"] = { call ->
            val uid = call.user()
            val conversationId = call.string("p_conversation_id")
            member(call.db, uid, conversationId)
            call.db.upsert("conversation_user_tombstones",
                obj("viewer_user_id" to uid, "conversation_id" to conversationId, "hidden_through_at" to nowIso()))
            VOID
        }
        // No teams live here, so there is nothing to bring into conversations.
        rpcs["sync_my_teams_to_comms_v1"] = { call -> call.user(); VOID }
        rpcs["mark_my_comms_conversation_read_through_v2"] = { call ->
            val uid = call.user()
            val conversationId = call.string("p_conversation_id")
            member(call.db, uid, conversationId)
            val through = call.long("p_read_through_ms") ?: 0L
            val scope = "read:$conversationId"
            val old = call.db.first("comms_user_sync_preferences") { it.str("user_id") == uid && it.str("scope") == scope }
            val previous = (old?.get("payload") as? JsonObject)?.let { (it["read_through_ms"] as? JsonPrimitive)?.content?.toLongOrNull() } ?: 0L
            // The cursor only moves forward.
            call.db.upsert("comms_user_sync_preferences", obj("user_id" to uid, "scope" to scope,
                "payload" to obj("read_through_ms" to maxOf(previous, through)), "updated_at" to nowIso()))
            VOID
        }
        rpcs["set_my_comms_conversation_preference_v1"] = { call ->
            val uid = call.user()
            val conversationId = call.string("p_conversation_id")
            member(call.db, uid, conversationId)
            // The payload names the pin of a chat "pinned_chat" (notes/backend.md, table 18).
            val field = when (val name = call.string("p_field")) {
                "pinned" -> "pinned_chat"
                "muted", "archived" -> name
                else -> throw PgError(400, "22023", "unknown preference $name")
            }
            val scope = "chat:$conversationId"
            val old = call.db.first("comms_user_sync_preferences") { it.str("user_id") == uid && it.str("scope") == scope }
            val payload = (old?.get("payload") as? JsonObject ?: obj()).with(field to (call.bool("p_value") ?: false))
            call.db.upsert("comms_user_sync_preferences", obj("user_id" to uid, "scope" to scope, "payload" to payload, "updated_at" to nowIso()))
            VOID
        }
        rpcs["list_message_reactions_v1"] = ::reactions
        rpcs["set_message_reaction_v1"] = ::setReaction
        rpcs["set_typing_state_v1"] = { call ->
            val uid = call.user()
            val conversationId = call.string("p_conversation_id")
            member(call.db, uid, conversationId)
            call.db.upsert("typing_states", obj("conversation_id" to conversationId, "user_id" to uid,
                "typing" to (call.bool("p_typing") ?: false), "updated_at" to nowIso()), listOf("conversation_id", "user_id"))
            VOID
        }
        rpcs["set_my_presence_v1"] = { call ->
            val uid = call.user()
            call.db.upsert("presence", obj("user_id" to uid, "online" to (call.bool("p_online") ?: false), "updated_at" to nowIso()), listOf("user_id"))
            VOID
        }
        rpcs["set_my_privacy_settings_v1"] = { call ->
            val uid = call.user()
            call.db.upsert("privacy_settings", obj(
                "user_id" to uid,
                "show_online_status" to (call.bool("p_show_online_status") ?: false),
                "read_receipts" to (call.bool("p_read_receipts") ?: true),
                "typing_indicators" to (call.bool("p_typing_indicators") ?: true),
                "updated_at" to nowIso(),
            ), listOf("user_id"))
            VOID
        }
    }

    private fun ok(vararg pairs: Pair<String, Any?>) = obj("success" to true, *pairs)

    private fun member(db: Db, uid: String, conversationId: String?) {
        if (!db.isMember(uid, conversationId)) throw PgError(403, "42501", "not a member of this conversation")
    }

    /** The caller's own registered device, usable for sending. */
    private fun ownDevice(db: Db, uid: String, deviceId: String?) {
        val device = db.first("devices") { it.str("id") == deviceId }
        if (device == null || device.str("user_id") != uid || device.str("revoked_at") != null || device.str("removed_at") != null) {
            throw PgError(400, "P0001", "registered device required")
        }
    }

    /** Key envelopes for devices that exist and are not revoked; any other device fails the call. */
    private fun envelopes(db: Db, messageId: String, rows: JsonArray): List<JsonObject> = rows.map { element ->
        val row = element as? JsonObject ?: throw PgError(400, "22023", "envelope must be an object")
        val deviceId = row.str("device_id")
        val device = db.first("devices") { it.str("id") == deviceId }
        if (device == null || device.str("revoked_at") != null || device.str("removed_at") != null) {
            throw PgError(400, "P0001", "envelope device unavailable")
        }
        obj("message_id" to messageId, "device_id" to deviceId, "encrypted_key" to row.str("encrypted_key"),
            "key_version" to ((row["key_version"] as? JsonPrimitive)?.intOrNull ?: 1))
    }

    private fun send(call: RpcCall): JsonElement {
        val uid = call.user()
        val db = call.db
        val m = call.obj("p_message") ?: throw PgError(400, "22023", "p_message is required")
        val id = m.str("id") ?: throw PgError(400, "22023", "id is required")
        val conversationId = m.str("conversation_id")
        member(db, uid, conversationId)
        // A retried send finds its earlier row.
        db.first("messages") { it.str("id") == id || (it.str("client_message_id") == m.str("client_message_id") && it.str("sender_user_id") == uid) }
            ?.let { return ok("id" to it.str("id"), "conversation_id" to conversationId, "burn_at" to it.str("burn_at")) }
        ownDevice(db, uid, m.str("sender_device_id"))
        val keys = envelopes(db, id, call.array("p_envelopes"))
        if (keys.isEmpty()) throw PgError(400, "P0001", "envelope device unavailable")
        val mode = m.str("burn_mode") ?: "off"
        val seconds = (m["burn_seconds"] as? JsonPrimitive)?.intOrNull
        val now = Instant.now()
        // A message that burns after sending counts down from the moment the server accepts it;
        // one that burns after reading starts once read: a timed one at the read receipt
        // (message_receipts), an on-read one when its reader leaves the chat.
        val burnAt = if (mode == "after_send" && seconds != null) now.plusSeconds(seconds.toLong()).toString() else null
        // Envelopes first: a recipient that hears the message insert finds its key at once.
        keys.forEach { db.upsert("message_key_envelopes", it) }
        val row = db.insert("messages", obj(
            "id" to id,
            "conversation_id" to conversationId,
            "sender_user_id" to uid,
            "sender_device_id" to m.str("sender_device_id"),
            "client_message_id" to (m.str("client_message_id") ?: id),
            "ciphertext" to m.str("ciphertext"),
            "ciphertext_nonce" to m.str("ciphertext_nonce"),
            "encryption_version" to ((m["encryption_version"] as? JsonPrimitive)?.intOrNull ?: 2),
            "reply_to_message_id" to m.str("reply_to_message_id"),
            "burn_mode" to mode,
            "burn_seconds" to seconds,
            "burn_at" to burnAt,
            "created_at" to nowIso(),
            "edited_at" to null,
            "edit_revision" to 0,
        ))
        db.update("conversations", { it.str("id") == conversationId }) { it.with("last_message_at" to row.str("created_at")) }
        return ok("id" to id, "conversation_id" to conversationId, "burn_at" to burnAt)
    }

    private fun edit(call: RpcCall): JsonElement {
        val uid = call.user()
        val db = call.db
        val id = call.string("p_message_id")
        val message = db.first("messages") { it.str("id") == id } ?: throw PgError(404, "P0002", "message not found")
        if (message.str("sender_user_id") != uid) throw PgError(403, "42501", "only the sender can edit this message")
        ownDevice(db, uid, call.string("p_sender_device_id"))
        val keys = envelopes(db, id, call.array("p_envelopes"))
        if (keys.isEmpty()) throw PgError(400, "P0001", "envelope device unavailable")
        db.delete("message_key_envelopes") { it.str("message_id") == id }
        keys.forEach { db.insert("message_key_envelopes", it) }
        val revision = ((message["edit_revision"] as? JsonPrimitive)?.intOrNull ?: 0) + 1
        db.update("messages", { it.str("id") == id }) {
            it.with(
                "ciphertext" to call.string("p_ciphertext"),
                "ciphertext_nonce" to call.string("p_ciphertext_nonce"),
                "encryption_version" to (call.long("p_encryption_version") ?: 2L),
                "sender_device_id" to call.string("p_sender_device_id"),
                "edited_at" to nowIso(),
                "edit_revision" to revision,
            )
        }
        return ok("id" to id, "edit_revision" to revision)
    }

    /**
     * The older edit form: the new ciphertext and its header (the nonce) in base64, and one key per
     * recipient device. Done as edit_encrypted_message_v2 does, keeping the message's version.
     */
    private fun editLegacyShaped(call: RpcCall): JsonElement {
        val id = call.string("p_message_id")
        val message = call.db.first("messages") { it.str("id") == id } ?: throw PgError(404, "P0002", "message not found")
        val envelopes = call.array("p_recipients").map { element ->
            val row = element as? JsonObject ?: throw PgError(400, "22023", "recipient must be an object")
            obj("device_id" to row.str("recipient_device_id"), "encrypted_key" to row.str("encrypted_key_b64"), "key_version" to 1)
        }
        edit(RpcCall(call.name, obj(
            "p_message_id" to id, "p_sender_device_id" to message.str("sender_device_id"),
            "p_ciphertext" to call.string("p_ciphertext_b64"), "p_ciphertext_nonce" to call.string("p_header_b64"),
            "p_encryption_version" to message["encryption_version"], "p_envelopes" to JsonArray(envelopes),
        ), call.uid, call.backend))
        return VOID
    }

    private fun deleteForEveryone(call: RpcCall): JsonElement {
        val uid = call.user()
        val db = call.db
        val id = call.string("p_message_id")
        val message = db.first("messages") { it.str("id") == id }
            ?: return if (db.first("message_deletions") { it.str("message_id") == id } != null) ok("id" to id, "status" to "removed")
            else throw PgError(404, "P0002", "message not found")
        if (message.str("sender_user_id") != uid) throw PgError(403, "42501", "only the sender can delete this message for everyone")
        remove(db, message)
        return ok("id" to id, "status" to "removed")
    }

    /** Deletes a message with its keys, attachments' rows and reactions, and records the deletion. */
    private fun remove(db: Db, message: JsonObject) {
        val id = message.str("id")
        db.insert("message_deletions", obj("message_id" to id, "conversation_id" to message.str("conversation_id")))
        db.delete("message_key_envelopes") { it.str("message_id") == id }
        db.delete("message_attachments") { it.str("message_id") == id }
        db.delete("message_reactions") { it.str("message_id") == id }
        db.delete("messages") { it.str("id") == id }
    }

    /**
     * The reader leaves the chat: each of the listed messages that burns after reading and was
     * sent by someone else starts its countdown now (burn_at), which the sender hears as an update.
     */
    private fun burnOnLeave(call: RpcCall): JsonElement {
        val uid = call.user()
        val db = call.db
        val conversationId = call.string("p_conversation_id")
        member(db, uid, conversationId)
        val ids = call.strings("p_message_ids").toSet()
        val now = Instant.now()
        val burned = db.update("messages", { row ->
            row.str("id") in ids && row.str("conversation_id") == conversationId && row.str("sender_user_id") != uid &&
                row.str("burn_mode") == "after_read" && row.str("burn_at") == null
        }) { row ->
            val seconds = (row["burn_seconds"] as? JsonPrimitive)?.intOrNull?.toLong() ?: 0L
            row.with("burn_at" to now.plusSeconds(seconds).toString())
        }
        return JsonPrimitive(burned.size)
    }

    private fun createDirect(call: RpcCall): JsonElement {
        val uid = call.user()
        val db = call.db
        val other = call.string("other_user_id")
        if (other == uid) throw PgError(400, "22023", "a direct conversation needs another user")
        if (backendUser(call, other) == null) throw PgError(404, "P0002", "profile required")
        val existing = db.select("conversations") { it.str("type") == "direct" }.firstOrNull { conversation ->
            val members = db.select("conversation_members") { it.str("conversation_id") == conversation.str("id") }.mapNotNull { it.str("user_id") }.toSet()
            members == setOf(uid, other)
        }
        val conversationId = existing?.str("id") ?: uuid().also { id ->
            db.insert("conversations", obj("id" to id, "type" to "direct", "title" to null, "created_by" to uid, "last_message_at" to null))
            db.insert("conversation_members", obj("conversation_id" to id, "user_id" to uid))
            db.insert("conversation_members", obj("conversation_id" to id, "user_id" to other))
        }
        return ok("conversation_id" to conversationId)
    }

    private fun backendUser(call: RpcCall, id: String) = call.backend.auth.user(id)

    private fun reactions(call: RpcCall): JsonElement {
        val uid = call.user()
        val db = call.db
        val conversationId = call.string("p_conversation_id")
        member(db, uid, conversationId)
        return JsonArray(db.select("message_reactions") { it.str("conversation_id") == conversationId }.map { row ->
            val reactor = row.str("reactor_user_id")
            val profile = db.first("profiles") { it.str("id") == reactor }
            obj(
                "message_id" to row.str("message_id"),
                "reactor_user_id" to reactor,
                "emoji" to row.str("emoji"),
                "display_name" to (profile?.str("display_name")?.takeIf { it.isNotBlank() } ?: "Unnamed contact"),
                "callsign" to profile?.str("callsign"),
                "is_you" to (reactor == uid),
                "created_at" to row.str("created_at"),
                "updated_at" to row.str("updated_at"),
            )
        })
    }

    /** One reaction per user and message: the same emoji again takes it back, another replaces it. */
    private fun setReaction(call: RpcCall): JsonElement {
        val uid = call.user()
        val db = call.db
        val messageId = call.string("p_message_id")
        val emoji = call.string("p_emoji")
        val message = db.first("messages") { it.str("id") == messageId } ?: throw PgError(404, "P0002", "message not found")
        member(db, uid, message.str("conversation_id"))
        val mine = db.first("message_reactions") { it.str("message_id") == messageId && it.str("reactor_user_id") == uid }
        return when {
            mine?.str("emoji") == emoji -> {
                db.delete("message_reactions") { it.str("message_id") == messageId && it.str("reactor_user_id") == uid }
                ok("status" to "removed")
            }
            mine != null -> {
                db.update("message_reactions", { it === mine }) { it.with("emoji" to emoji, "updated_at" to nowIso()) }
                ok("status" to "updated")
            }
            else -> {
                db.insert("message_reactions", obj("message_id" to messageId, "reactor_user_id" to uid, "emoji" to emoji,
                    "conversation_id" to message.str("conversation_id"), "updated_at" to nowIso()))
                ok("status" to "saved")
            }
        }
    }
}
