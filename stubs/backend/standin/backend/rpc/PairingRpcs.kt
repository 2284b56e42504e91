// Stand-in for the app's backend (see ../BackendStandIn.kt): pairing (section 3.4, 26-34, and
// 3.6's request_group_member_pairing_v1). Every way of asking (callsign, short code, QR payload,
// phone number, group member) makes one `pairing_requests` row {id, requester_user_id,
// target_user_id, requester_device_id, status, created_at}, which realtime reports to both sides.
// Accepting makes both `hub_contacts` rows trusted and gets the direct conversation. Short codes
// live in `pairing_codes` {code, user_id, expires_at, used}; phone numbers that may be found in
// `phone_discovery` {user_id, phone_e164, discoverable}.
package standin.backend.rpc

import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import standin.backend.Db
import standin.backend.PgError
import standin.backend.RpcCall
import standin.backend.RpcRegistry
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.str
import standin.backend.uuid
import standin.backend.with

object PairingRpcs {
    private const val REQUESTS = "pairing_requests"
    private const val CODES = "pairing_codes"
    private const val PHONES = "phone_discovery"
    private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()

    fun register(rpcs: RpcRegistry) {
        rpcs["resolve_callsign_for_pairing"] = { call ->
            call.user()
            val profile = byCallsign(call.db, call.string("p_callsign"))
            if (profile == null) JsonArray(emptyList()) else person(profile).with("success" to true)
        }
        rpcs["request_pairing_by_callsign_v2"] = { call ->
            val uid = call.user()
            val profile = byCallsign(call.db, call.string("p_callsign"))
            if (profile == null) ContactRpcs.failure("not_found", "No person found with that callsign")
            else request(call.db, uid, profile.str("id")!!, null)
        }
        rpcs["create_pairing_request_v2"] = { call ->
            request(call.db, call.user(), call.string("target_user_id"), call.stringOrNull("requester_device_id"))
        }
        rpcs["create_short_pairing_code_v2"] = { call ->
            val uid = call.user()
            when {
                ContactRpcs.profile(call.db, uid) == null -> ContactRpcs.failure("profile_required", "profile required")
                device(call.db, uid, null) == null -> ContactRpcs.failure("device_required", "registered device required")
                else -> {
                    val code = (1..8).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
                        .let { "${it.take(4)}-${it.drop(4)}" }
                    val expires = Instant.now().plus(10, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString()
                    call.db.insert(CODES, obj("code" to code, "user_id" to uid, "expires_at" to expires, "used" to false))
                    obj("success" to true, "status" to "ok", "code" to code, "expires_at" to expires)
                }
            }
        }
        rpcs["redeem_short_pairing_code_v3"] = { call -> redeem(call) }
        rpcs["accept_pairing_request_v2"] = { call -> accept(call) }
        rpcs["reject_pairing_request_v2"] = { call ->
            val uid = call.user()
            val id = call.string("request_id")
            val row = call.db.first(REQUESTS) { it.str("id") == id && (it.str("target_user_id") == uid || it.str("requester_user_id") == uid) }
            when {
                row == null -> ContactRpcs.failure("not_found", "Pairing request is unavailable")
                row.str("status") != "pending" -> ContactRpcs.failure(row.str("status")!!, "Pairing request was already answered")
                else -> {
                    call.db.update(REQUESTS, { it.str("id") == id }) { it.with("status" to "rejected", "responded_at" to nowIso()) }
                    obj("success" to true, "status" to "rejected", "request_id" to id)
                }
            }
        }
        rpcs["find_profiles_by_phones_v1"] = { call ->
            val uid = call.user()
            // Answered in the form asked, as the app matches its own numbers by the returned one.
            val wanted = call.strings("p_phones").take(250).associateBy(::digits)
            JsonArray(call.db.select(PHONES) { row ->
                row.str("user_id") != uid && (row["discoverable"] as? JsonPrimitive)?.booleanOrNull == true &&
                    digits(row.str("phone_e164").orEmpty()).let { it.isNotEmpty() && it in wanted }
            }.map { row ->
                val profile = ContactRpcs.profile(call.db, row.str("user_id"))
                obj("user_id" to row.str("user_id"), "phone_e164" to wanted[digits(row.str("phone_e164")!!)],
                    "display_name" to profile?.str("display_name").orEmpty(), "callsign" to "")
            })
        }
        rpcs["request_pairing_by_phone_v1"] = { call ->
            val uid = call.user()
            val phone = digits(call.string("p_phone_e164"))
            val found = call.db.first(PHONES) {
                (it["discoverable"] as? JsonPrimitive)?.booleanOrNull == true && digits(it.str("phone_e164").orEmpty()) == phone
            }
            if (found == null) ContactRpcs.failure("not_found", "No discoverable person has that number")
            else request(call.db, uid, found.str("user_id")!!, null).let { result ->
                if (result.str("request_id") != null) result.with("status" to "request_sent") else result
            }
        }
        rpcs["request_group_member_pairing_v1"] = { call ->
            val uid = call.user()
            val conversation = call.string("p_conversation_id")
            val target = call.string("p_target_user_id")
            if (!call.db.isMember(uid, conversation) || !call.db.isMember(target, conversation)) {
                throw PgError(403, "42501", "group member is not in this group")
            }
            val profile = ContactRpcs.profile(call.db, target)
            val names = arrayOf("target_user_id" to target, "display_name" to profile?.str("display_name"), "callsign" to profile?.str("callsign"))
            if (trusted(call.db, uid, target)) obj("success" to true, "status" to "already_trusted", *names)
            else request(call.db, uid, target, null).let { result ->
                if (result.str("request_id") != null) result.with("status" to "request_sent", *names) else result
            }
        }
    }

    private fun digits(phone: String) = phone.filter { it.isDigit() }

    private fun byCallsign(db: Db, callsign: String): JsonObject? =
        db.first("profiles") { it.str("callsign")?.equals(callsign.trim(), ignoreCase = true) == true }

    private fun person(profile: JsonObject): JsonObject {
        val callsign = profile.str("callsign").orEmpty()
        return obj("user_id" to profile.str("id"), "contact_user_id" to profile.str("id"), "callsign" to callsign,
            "display_name" to profile.str("display_name").orEmpty().ifBlank { callsign })
    }

    /** The user's current device: the named one if it is his, else his newest trusted one. */
    private fun device(db: Db, uid: String, named: String?): JsonObject? =
        db.select("devices") { it.str("user_id") == uid && it.str("revoked_at") == null && it.str("removed_at") == null }
            .let { devices -> devices.firstOrNull { named != null && it.str("id") == named } ?: devices.lastOrNull { it.str("trust_status") == "trusted" } }

    private fun hub(db: Db, owner: String, contact: String) =
        db.first(ContactRpcs.HUB) { it.str("owner_user_id") == owner && it.str("contact_user_id") == contact }

    private fun trusted(db: Db, owner: String, contact: String) = hub(db, owner, contact)?.str("trust_status") == "trusted"

    /** Whether [owner] blocked [other], by the contact list or by the block the app writes to `contacts`. */
    private fun blocked(db: Db, owner: String, other: String) = hub(db, owner, other)?.str("trust_status") == "blocked" ||
        db.first("contacts") { it.str("owner_user_id") == owner && it.str("contact_user_id") == other }?.str("trust_status") == "blocked"

    /** Makes (or finds the pending) request from [uid] to [target]. */
    private fun request(db: Db, uid: String, target: String, deviceId: String?): JsonObject {
        val device = device(db, uid, deviceId)
        return when {
            target == uid -> ContactRpcs.failure("self", "You cannot pair with yourself")
            ContactRpcs.profile(db, target) == null -> ContactRpcs.failure("not_found", "No person found")
            trusted(db, uid, target) && trusted(db, target, uid) -> ContactRpcs.failure("already_trusted", "This person is already a trusted contact.")
            blocked(db, target, uid) || blocked(db, uid, target) -> ContactRpcs.failure("blocked", "This person is not accepting pairing requests")
            device == null -> ContactRpcs.failure("device_required", "registered device required")
            else -> {
                val row = db.first(REQUESTS) { it.str("requester_user_id") == uid && it.str("target_user_id") == target && it.str("status") == "pending" }
                    ?: db.insert(REQUESTS, obj("id" to uuid(), "requester_user_id" to uid, "target_user_id" to target,
                        "requester_device_id" to device.str("id"), "status" to "pending", "created_at" to nowIso()))
                obj("success" to true, "status" to "pending", "id" to row.str("id"), "request_id" to row.str("id"))
            }
        }
    }

    private fun redeem(call: RpcCall): JsonObject {
        val uid = call.user()
        val code = call.string("p_code").filter { it.isLetterOrDigit() }.uppercase()
        val confirm = call.bool("p_confirm") == true
        val row = call.db.first(CODES) { it.str("code")?.filter(Char::isLetterOrDigit) == code }
            ?: return ContactRpcs.failure("invalid", "Check the code and try again.")
        val owner = row.str("user_id")!!
        val profile = ContactRpcs.profile(call.db, owner) ?: return ContactRpcs.failure("invalid", "Check the code and try again.")
        return when {
            owner == uid -> ContactRpcs.failure("self", "You cannot pair with your own code.")
            (row["used"] as? JsonPrimitive)?.booleanOrNull == true -> ContactRpcs.failure("used", "This pairing code has already been used.")
            Instant.parse(row.str("expires_at")).isBefore(Instant.now()) -> ContactRpcs.failure("expired", "This pairing code has expired.")
            !confirm -> person(profile).with("success" to true, "status" to "ok", "expires_at" to row.str("expires_at"))
            else -> {
                val made = request(call.db, uid, owner, null)
                if (made.str("request_id") == null) return made
                call.db.update(CODES, { it.str("code") == row.str("code") }) { it.with("used" to true) }
                person(profile).with("success" to true, "status" to "pending", "request_id" to made.str("request_id"), "expires_at" to row.str("expires_at"))
            }
        }
    }

    private fun accept(call: RpcCall): JsonObject {
        val uid = call.user()
        val id = call.string("request_id")
        val row = call.db.first(REQUESTS) { it.str("id") == id && it.str("target_user_id") == uid }
            ?: return ContactRpcs.failure("not_found", "Pairing request is unavailable")
        if (row.str("status") !in setOf("pending", "accepted")) return ContactRpcs.failure(row.str("status")!!, "Pairing request was already answered")
        val requester = row.str("requester_user_id")!!
        call.db.update(REQUESTS, { it.str("id") == id }) { it.with("status" to "accepted", "responded_at" to nowIso()) }
        for ((owner, contact) in listOf(uid to requester, requester to uid)) {
            val existing = hub(call.db, owner, contact)
            if (existing == null) {
                call.db.insert(ContactRpcs.HUB, obj("owner_user_id" to owner, "contact_user_id" to contact, "trust_status" to "trusted",
                    "is_favorite" to false, "is_ice" to false, "nickname" to null, "created_at" to nowIso()))
            } else {
                call.db.update(ContactRpcs.HUB, { it === existing }) { it.with("trust_status" to "trusted") }
            }
        }
        call.db.delete("contacts") { it.str("owner_user_id") == uid && it.str("contact_user_id") == requester && it.str("trust_status") == "blocked" }
        return obj("success" to true, "status" to "accepted", "request_id" to id, "contact_user_id" to requester,
            "conversation_id" to directConversation(call.db, uid, requester))
    }

    /** The direct conversation of the two users, made with both member rows when there is none. */
    private fun directConversation(db: Db, a: String, b: String): String {
        val mine = db.select("conversation_members") { it.str("user_id") == a }.mapNotNull { it.str("conversation_id") }.toSet()
        db.select("conversations") { it.str("id") in mine && it.str("type") == "direct" }
            .firstOrNull { db.isMember(b, it.str("id")) }
            ?.let { return it.str("id")!! }
        val id = uuid()
        db.insert("conversations", obj("id" to id, "type" to "direct", "created_by" to a, "title" to null))
        db.insert("conversation_members", obj("conversation_id" to id, "user_id" to a, "role" to "member"))
        db.insert("conversation_members", obj("conversation_id" to id, "user_id" to b, "role" to "member"))
        return id
    }
}
