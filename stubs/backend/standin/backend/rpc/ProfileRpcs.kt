// Stand-in for the app's backend (see ../BackendStandIn.kt): identity and profile (section 3.4,
// 24-25 and 35-40). The caller's `profiles` row {id, callsign, display_name, about,
// about_updated_at, avatar_path, updated_at} holds the names, the about line and the avatar path
// (which list_hub_contacts_v4 hands to contacts); phone numbers live in `phone_discovery`
// {user_id, phone_e164, discoverable}, which PairingRpcs searches.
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

object ProfileRpcs {
    private const val PHONES = "phone_discovery"

    fun register(rpcs: RpcRegistry) {
        rpcs["check_callsign_available"] = { call ->
            val uid = call.user()
            JsonPrimitive(holder(call.db, normalize(call.string("p_callsign"))).let { it == null || it == uid })
        }
        rpcs["update_my_callsign"] = { call ->
            val uid = call.user()
            val callsign = normalize(call.string("p_callsign"))
            if (callsign.length !in 2..20) throw PgError(400, "22023", "callsign must be 2-20 characters")
            if (holder(call.db, callsign).let { it != null && it != uid }) {
                throw PgError(409, "23505", "duplicate key value violates unique constraint \"profiles_callsign_key\"",
                    "Key (callsign)=($callsign) already exists.")
            }
            save(call.db, uid, "callsign" to callsign)
            obj("callsign" to callsign)
        }
        rpcs["update_my_anonincog_display_name_v1"] = { call ->
            val uid = call.user()
            val name = call.string("p_display_name").trim()
            if (name.isBlank() || name.length > 48) throw PgError(400, "22023", "display name must be 1-48 characters")
            val row = save(call.db, uid, "display_name" to name)
            JsonArray(listOf(obj("user_id" to uid, "callsign" to row.str("callsign").orEmpty(), "display_name" to name, "updated_at" to row.str("updated_at"))))
        }
        rpcs["update_my_anonincog_about_v1"] = { call ->
            val uid = call.user()
            val about = call.stringOrNull("p_about").orEmpty().trim()
            if (about.length > 139) throw PgError(400, "22023", "about must be 139 characters or fewer")
            save(call.db, uid, "about" to about, "about_updated_at" to nowIso())
            JsonArray(listOfNotNull(about(call.db, uid)))
        }
        // The caller's own line, or a contact's (a hub contact in either direction).
        rpcs["get_contact_anonincog_about_v1"] = { call ->
            val uid = call.user()
            val contact = call.string("p_contact_user_id")
            val linked = contact == uid || call.db.first(ContactRpcs.HUB) {
                (it.str("owner_user_id") == uid && it.str("contact_user_id") == contact) ||
                    (it.str("owner_user_id") == contact && it.str("contact_user_id") == uid)
            } != null
            JsonArray(listOfNotNull(about(call.db, contact).takeIf { linked }))
        }
        rpcs["get_my_phone_discovery_v1"] = { call ->
            val uid = call.user()
            val row = call.db.first(PHONES) { it.str("user_id") == uid }
            JsonArray(listOf(obj("phone_e164" to row?.str("phone_e164"), "discoverable" to (row?.get("discoverable") ?: false))))
        }
        rpcs["update_my_phone_discovery_v1"] = { call ->
            val uid = call.user()
            val phone = call.stringOrNull("p_phone_e164").orEmpty().trim()
            call.db.upsert(PHONES, obj("user_id" to uid, "phone_e164" to phone.ifBlank { null },
                "discoverable" to (phone.isNotBlank() && call.bool("p_discoverable") == true)), conflict = listOf("user_id"))
            obj("success" to true, "status" to "saved")
        }
        // Points the profile at a new object of the caller's own folder ("" clears it).
        rpcs["set_my_profile_avatar_v1"] = { call ->
            val uid = call.user()
            val path = call.stringOrNull("p_avatar_path").orEmpty().trim()
            if (path.isNotEmpty() && !path.startsWith("$uid/")) throw PgError(403, "42501", "avatar must be in the caller's folder")
            val previous = call.db.first("profiles") { it.str("id") == uid }?.str("avatar_path")
            save(call.db, uid, "avatar_path" to path.ifEmpty { null })
            obj("previous_avatar_path" to previous)
        }
    }

    /** As the app's CallsignRules.normalize. */
    private fun normalize(value: String) = value.trim().uppercase()
        .replace(Regex("^(ANON-|AI-|IR-)", RegexOption.IGNORE_CASE), "")
        .replace(Regex("[^A-Z0-9_-]"), "")
        .take(20)

    private fun holder(db: Db, callsign: String): String? =
        db.first("profiles") { it.str("callsign")?.equals(callsign, ignoreCase = true) == true }?.str("id")

    /** Sets [changes] on the caller's profile row, making the row when the user has none yet. */
    private fun save(db: Db, uid: String, vararg changes: Pair<String, Any?>): JsonObject {
        val existing = db.first("profiles") { it.str("id") == uid }
        val row = obj("id" to uid, "updated_at" to nowIso(), *changes)
        return if (existing == null) db.insert("profiles", JsonObject(obj("callsign" to "", "display_name" to "") + row))
        else db.update("profiles", { it.str("id") == uid }) { JsonObject(it + row) }.single()
    }

    private fun about(db: Db, user: String): JsonObject? {
        val profile = db.first("profiles") { it.str("id") == user } ?: return null
        val about = profile.str("about") ?: return null
        return obj("user_id" to user, "contact_user_id" to user, "about" to about, "updated_at" to profile.str("about_updated_at"))
    }
}
