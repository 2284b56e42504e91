// Stand-in for the app's backend (see BackendStandIn.kt): the tables the app reads and writes
// (notes/backend.md section 2) and who may see and write their rows.
package standin.backend

import java.time.Instant
import kotlinx.serialization.json.JsonObject

object Tables {
    private fun owned(vararg columns: String) = { _: Db, uid: String?, row: JsonObject -> uid != null && columns.any { row.str(it) == uid } }
    private fun member(column: String = "conversation_id") = { db: Db, uid: String?, row: JsonObject -> db.isMember(uid, row.str(column)) }
    private val signedIn = { _: Db, uid: String?, _: JsonObject -> uid != null }

    /** The conversation of message [messageId], for rows that hang off a message. */
    private fun Db.conversationOf(messageId: String?) = first("messages") { it.str("id") == messageId }?.str("conversation_id")

    fun standard(): Map<String, TableDef> = mapOf(
        "profiles" to TableDef(listOf("id"), stamped = listOf("updated_at"), visible = signedIn,
            writable = { _, uid, row -> row.str("id") == uid }),
        "messages" to TableDef(listOf("id"), stamped = listOf("created_at"), visible = member(),
            writable = { db, uid, row -> row.str("sender_user_id") == uid && db.isMember(uid, row.str("conversation_id")) }),
        "message_receipts" to TableDef(listOf("message_id", "device_id", "type"), stamped = listOf("created_at"), userColumn = "user_id",
            visible = { db, uid, row -> row.str("user_id") == uid || db.isMember(uid, db.conversationOf(row.str("message_id"))) },
            writable = { _, uid, row -> row.str("user_id") == uid },
            // A timed message that burns after reading counts down from its first reader's read
            // receipt (an on-read one, without burn_seconds, from burn_read_messages_on_leave_v2).
            written = { db, row ->
                if (row.str("type") == "read") db.update("messages", { message ->
                    message.str("id") == row.str("message_id") && message.str("sender_user_id") != row.str("user_id") &&
                        message.str("burn_mode") == "after_read" && (message.str("burn_seconds")?.toLongOrNull() ?: 0L) > 0L &&
                        message.str("burn_at") == null
                }) { it.with("burn_at" to Instant.parse(row.str("created_at")).plusSeconds(it.str("burn_seconds")!!.toLong()).toString()) }
            }),
        "message_attachments" to TableDef(listOf("id"), stamped = listOf("created_at"), visible = member(),
            writable = { db, uid, row -> row.str("sender_user_id") == uid && db.isMember(uid, row.str("conversation_id")) }),
        "message_key_envelopes" to TableDef(listOf("message_id", "device_id"), stamped = listOf("created_at"),
            visible = { db, uid, row ->
                uid != null && db.first("devices") { it.str("id") == row.str("device_id") }?.str("user_id") == uid
            }),
        "message_deletions" to TableDef(listOf("message_id"), stamped = listOf("deleted_at"),
            visible = { db, uid, row -> row.str("conversation_id")?.let { db.isMember(uid, it) } ?: (uid != null) }),
        "conversation_members" to TableDef(listOf("conversation_id", "user_id"), stamped = listOf("joined_at"), visible = member()),
        "conversation_user_tombstones" to TableDef(listOf("viewer_user_id", "conversation_id"), visible = owned("viewer_user_id")),
        "conversations" to TableDef(listOf("id"), stamped = listOf("created_at"), visible = member("id")),
        "community_groups" to TableDef(listOf("conversation_id"), stamped = listOf("created_at"), visible = member()),
        "pairing_requests" to TableDef(listOf("id"), stamped = listOf("created_at"), visible = owned("requester_user_id", "target_user_id")),
        "devices" to TableDef(listOf("id"), stamped = listOf("created_at", "last_seen_at"), visible = signedIn),
        "contacts" to TableDef(listOf("owner_user_id", "contact_user_id"), stamped = listOf("created_at"), userColumn = "owner_user_id",
            visible = owned("owner_user_id", "contact_user_id"), writable = { _, uid, row -> row.str("owner_user_id") == uid }),
        "contact_device_trust" to TableDef(listOf("owner_user_id", "device_id"), stamped = listOf("updated_at"), visible = owned("owner_user_id")),
        "app_runtime_features" to TableDef(listOf("app_id", "feature_key"), stamped = listOf("updated_at"), visible = { _, _, _ -> true }),
        "comms_feature_runtime_v1" to TableDef(listOf("user_id", "feature_key"), stamped = listOf("updated_at"), visible = owned("user_id")),
        "comms_multi_device_entitlements" to TableDef(listOf("user_id"), visible = owned("user_id")),
        "comms_user_sync_preferences" to TableDef(listOf("user_id", "scope"), stamped = listOf("updated_at"), userColumn = "user_id",
            visible = owned("user_id"), writable = { _, uid, row -> row.str("user_id") == uid }),
        "comms_runtime_diagnostics" to TableDef(listOf("id"), stamped = listOf("created_at"), userColumn = "user_id",
            visible = owned("user_id"), writable = { _, uid, row -> row.str("user_id") == uid }),
        // Seen by the app only through realtime.
        "hub_contacts" to TableDef(listOf("owner_user_id", "contact_user_id"), stamped = listOf("created_at"), visible = owned("owner_user_id")),
        "comms_update_audience" to TableDef(listOf("update_id", "user_id"), stamped = listOf("created_at"), visible = owned("user_id", "viewer_user_id")),
        "message_reactions" to TableDef(listOf("message_id", "reactor_user_id"), stamped = listOf("created_at"), visible = member()),
        // The calls project's signal rows: routing columns plus the envelope (section 4.3).
        "calls_v2_signals" to TableDef(listOf("id"), visible = owned("recipient_user_id", "sender_user_id")),
    )
}
