// Stand-in for the app's backend (see ../BackendStandIn.kt): devices (notes/backend.md section 3.2).
package standin.backend.rpc

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import standin.backend.Db
import standin.backend.PgError
import standin.backend.RpcCall
import standin.backend.RpcRegistry
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.str
import standin.backend.with

object DeviceRpcs {
    fun register(rpcs: RpcRegistry) {
        // Upserts the caller's device as trusted and answers with its one row.
        rpcs["register_current_device_v4"] = { call ->
            val uid = call.user()
            val device = call.obj("p_device") ?: throw PgError(400, "22023", "p_device is required")
            val id = device.str("id") ?: throw PgError(400, "22023", "id is required")
            val existing = call.db.first("devices") { it.str("id") == id }
            if (existing != null && existing.str("user_id") != uid) throw PgError(409, "23505", "duplicate key value violates unique constraint \"devices_pkey\"")
            if (existing != null && (existing.str("revoked_at") != null || existing.str("trust_status") in setOf("revoked", "blocked"))) {
                throw PgError(400, "P0001", "device revoked")
            }
            val row = call.db.upsert("devices", obj(
                "id" to id,
                "user_id" to uid,
                "device_name" to device.str("device_name"),
                "device_model" to device.str("device_model"),
                "public_key" to device.str("public_key"),
                "key_fingerprint" to device.str("key_fingerprint"),
                "key_algorithm" to (device.str("key_algorithm") ?: "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM"),
                "key_version" to (device["key_version"] ?: 1),
                "trust_status" to "trusted",
                "last_seen_at" to nowIso(),
                "revoked_at" to null,
                "removed_at" to null,
            ))
            JsonArray(listOfNotNull(row))
        }
        // Every device of a user the caller may see (themselves, a contact or a conversation peer).
        rpcs["list_visible_devices_v4"] = { call ->
            val uid = call.user()
            val target = call.string("p_user_id")
            if (!visible(call.db, uid, target)) JsonArray(emptyList())
            else JsonArray(call.db.select("devices") { it.str("user_id") == target && it.str("removed_at") == null })
        }
        rpcs["rename_my_device_v2"] = { call ->
            val name = call.string("p_name").trim()
            if (name.isBlank() || name.length > 40) ContactRpcs.failure("invalid_name", "Device name must be 1-40 characters")
            else own(call) { device -> call.db.update("devices", { it === device }) { it.with("device_name" to name) }; "renamed" }
        }
        // Another of the caller's devices stops receiving messages: trust revoked, revoked_at set.
        rpcs["revoke_my_device_v2"] = { call ->
            own(call) { device ->
                call.db.update("devices", { it === device }) { it.with("trust_status" to "revoked", "revoked_at" to nowIso()) }
                "revoked"
            }
        }
        // A revoked device leaves the list for good.
        rpcs["remove_revoked_device_v2"] = { call ->
            own(call) { device ->
                if (device.str("revoked_at") == null && device.str("trust_status") != "revoked") return@own null
                call.db.delete("devices") { it === device }
                "removed"
            }
        }
        // The caller's verdict on a contact's device, one row per device.
        rpcs["set_contact_device_trust_v4"] = { call ->
            val uid = call.user()
            val id = call.string("p_device_id")
            val status = call.string("p_status").lowercase()
            val device = call.db.first("devices") { it.str("id") == id }
            when {
                status !in setOf("trusted", "blocked", "revoked") -> ContactRpcs.failure("invalid_status", "Unsupported device trust state")
                device == null || !visible(call.db, uid, device.str("user_id").orEmpty()) -> ContactRpcs.failure("not_found", "Device not found")
                else -> {
                    call.db.upsert("contact_device_trust", obj("owner_user_id" to uid, "device_id" to id, "status" to status, "updated_at" to nowIso()))
                    obj("success" to true, "status" to "updated", "id" to id)
                }
            }
        }
        // A six-digit code an administrator issued for this user (and device, when it names one),
        // in `comms_lock_recovery_codes` {user_id, device_id?, code, expires_at?, used_at}; each
        // code unlocks once.
        rpcs["redeem_my_comms_lock_recovery_v1"] = { call ->
            val uid = call.user()
            val device = call.string("p_device_id")
            val code = call.string("p_code")
            val now = nowIso()
            val registered = call.db.first("devices") { it.str("id") == device && it.str("user_id") == uid && it.str("revoked_at") == null } != null
            val match = call.db.first(RECOVERY) { row ->
                row.str("user_id") == uid && row.str("code") == code && row.str("used_at") == null &&
                    (row.str("device_id") == null || row.str("device_id") == device) &&
                    (row.str("expires_at") == null || row.str("expires_at")!! > now)
            }
            if (registered && match != null) call.db.update(RECOVERY, { it === match }) { it.with("used_at" to now) }
            JsonPrimitive(registered && match != null)
        }
    }

    private const val RECOVERY = "comms_lock_recovery_codes"

    /**
     * Runs [change] on the caller's device `p_device_id`; it answers the status word, or null to
     * refuse (a device that is not revoked yet).
     */
    private fun own(call: RpcCall, change: (JsonObject) -> String?): JsonObject {
        val uid = call.user()
        val id = call.string("p_device_id")
        val device = call.db.first("devices") { it.str("id") == id && it.str("user_id") == uid && it.str("removed_at") == null }
            ?: return ContactRpcs.failure("not_found", "Device not found")
        val status = change(device) ?: return ContactRpcs.failure("device_not_revoked", "Revoke the device before removing it")
        return obj("success" to true, "status" to status, "id" to id)
    }

    private fun visible(db: Db, uid: String, target: String): Boolean {
        if (uid == target) return true
        val linked = { table: String, owner: String, other: String ->
            db.first(table) { (it.str(owner) == uid && it.str(other) == target) || (it.str(owner) == target && it.str(other) == uid) } != null
        }
        if (linked("hub_contacts", "owner_user_id", "contact_user_id") || linked("contacts", "owner_user_id", "contact_user_id")) return true
        val mine = db.select("conversation_members") { it.str("user_id") == uid }.mapNotNull { it.str("conversation_id") }.toSet()
        return db.first("conversation_members") { it.str("user_id") == target && it.str("conversation_id") in mine } != null
    }
}
