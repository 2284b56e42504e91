// Stand-in for the app's backend (see ../BackendStandIn.kt): contacts, the hub contacts (section 3.3).
// A hub contact is one row per direction in `hub_contacts` {owner_user_id, contact_user_id,
// trust_status, is_favorite, is_ice, nickname, created_at}; pairing (PairingRpcs) writes both rows,
// the owner changes only his own. Names come from the contact's `profiles` row.
package standin.backend.rpc

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import standin.backend.Db
import standin.backend.RpcCall
import standin.backend.RpcRegistry
import standin.backend.obj
import standin.backend.str
import standin.backend.with

object ContactRpcs {
    const val HUB = "hub_contacts"
    private val TRUST = setOf("trusted", "blocked", "revoked", "unverified", "pending")

    fun register(rpcs: RpcRegistry) {
        rpcs["list_hub_contacts_v3"] = { call -> list(call) }
        rpcs["list_hub_contacts_v4"] = { call ->
            val uid = call.user()
            JsonArray(mine(call.db, uid).map { row ->
                val contact = row.str("contact_user_id")
                obj("contact_user_id" to contact, "avatar_path" to profile(call.db, contact)?.str("avatar_path"))
            })
        }
        rpcs["set_hub_contact_nickname_v1"] = { call ->
            val nickname = call.stringOrNull("p_nickname").orEmpty().trim()
            if (nickname.length > 80) failure("nickname_too_long", "Contact name must be 80 characters or fewer")
            else change(call) { it.with("nickname" to nickname.ifBlank { null }) }
        }
        rpcs["set_hub_contact_flags_v1"] = { call ->
            val favorite = (call.params["p_is_favorite"] as? JsonPrimitive)?.booleanOrNull
            val ice = (call.params["p_is_ice"] as? JsonPrimitive)?.booleanOrNull
            change(call) { row ->
                // An emergency contact must be trusted, as the app clears ICE when trust is lost.
                if (ice == true && row.str("trust_status") != "trusted") return@change null
                row.with("is_favorite" to (favorite ?: row.flag("is_favorite")), "is_ice" to (ice ?: row.flag("is_ice")))
            }
        }
        rpcs["set_hub_contact_trust_v1"] = { call ->
            val status = call.string("p_status").lowercase()
            if (status !in TRUST) failure("invalid_status", "Unknown trust status")
            else change(call) { row -> row.with("trust_status" to status, "is_ice" to (row.flag("is_ice") && status == "trusted")) }
        }
        rpcs["remove_hub_contact_v1"] = { call ->
            val uid = call.user()
            val contact = call.string("p_contact_user_id")
            val gone = call.db.delete(HUB) { it.str("owner_user_id") == uid && it.str("contact_user_id") == contact }
            if (gone.isEmpty()) failure("not_found", "Contact not found")
            else obj("success" to true, "status" to "removed", "contact_user_id" to contact)
        }
    }

    fun profile(db: Db, id: String?): JsonObject? = db.first("profiles") { it.str("id") == id }

    private fun mine(db: Db, uid: String) = db.select(HUB) { it.str("owner_user_id") == uid }

    private fun JsonObject.flag(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

    fun failure(status: String, message: String) = obj("success" to false, "status" to status, "code" to status, "message" to message)

    /** The caller's contact list, each row with the contact's profile names. */
    private fun list(call: RpcCall): JsonElement {
        val uid = call.user()
        return JsonArray(mine(call.db, uid).map { row ->
            val contact = row.str("contact_user_id")
            val profile = profile(call.db, contact)
            obj(
                "contact_user_id" to contact,
                "callsign" to profile?.str("callsign").orEmpty(),
                "display_name" to profile?.str("display_name").orEmpty(),
                "trust_status" to row.str("trust_status").orEmpty(),
                "created_at" to row.str("created_at"),
                "is_favorite" to row.flag("is_favorite"),
                "is_ice" to row.flag("is_ice"),
                "nickname" to row.str("nickname"),
                "inrange_id" to contact,
            )
        })
    }

    /** Changes the caller's row for `p_contact_user_id`; [edit] returning null refuses the change. */
    private fun change(call: RpcCall, edit: (JsonObject) -> JsonObject?): JsonElement {
        val uid = call.user()
        val contact = call.string("p_contact_user_id")
        val where = { row: JsonObject -> row.str("owner_user_id") == uid && row.str("contact_user_id") == contact }
        val row = call.db.first(HUB, where) ?: return failure("not_found", "Contact not found")
        val next = edit(row) ?: return failure("trusted_contact_required", "trusted contact required")
        call.db.update(HUB, where) { next }
        return obj("success" to true, "status" to "updated", "contact_user_id" to contact)
    }
}
