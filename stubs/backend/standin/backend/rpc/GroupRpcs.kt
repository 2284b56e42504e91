// Stand-in for the app's backend (see ../BackendStandIn.kt): groups and invites (section 3.6), and
// group creation (create_group_conversation_v4, listed in 3.1). A group is a `conversations` row of
// type "group" that also keeps its description, avatar path and who-may-add setting; each member is
// a `conversation_members` row with a role (owner, admin, member), so realtime tells the members.
// Invites and join requests live in `group_invites` and `group_join_requests`. Reactions are the
// messaging area's.
package standin.backend.rpc

import java.security.SecureRandom
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import standin.backend.Db
import standin.backend.RpcCall
import standin.backend.RpcRegistry
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.str
import standin.backend.uuid
import standin.backend.with

object GroupRpcs {
    private const val MEMBERS = "conversation_members"
    private const val INVITES = "group_invites"
    private const val REQUESTS = "group_join_requests"
    private val random = SecureRandom()

    fun register(rpcs: RpcRegistry) {
        rpcs["create_group_conversation_v4"] = ::create
        rpcs["get_group_info_v2"] = ::info
        rpcs["update_group_details_v2"] = ::updateDetails
        rpcs["add_group_members_v1"] = ::addMembers
        rpcs["remove_group_member_v1"] = ::removeMember
        rpcs["set_group_member_role_v1"] = ::setRole
        rpcs["transfer_group_ownership_v1"] = ::transferOwnership
        rpcs["leave_group_v1"] = ::leave
        rpcs["create_group_invite_v1"] = { call -> invite(call, reset = false) }
        rpcs["reset_group_invite_v1"] = { call -> invite(call, reset = true) }
        rpcs["revoke_group_invite_v1"] = ::revokeInvite
        rpcs["preview_group_invite_v1"] = { call -> redeem(call, join = false) }
        rpcs["redeem_group_invite_v1"] = { call -> redeem(call, join = true) }
        rpcs["approve_group_join_request_v1"] = { call -> answerRequest(call, approve = true) }
        rpcs["decline_group_join_request_v1"] = { call -> answerRequest(call, approve = false) }
    }

    /** The contract's refusal, as the app reads it (success false plus the text shown). */
    internal fun refused(message: String, code: String = "42501") = obj("success" to false, "code" to code, "message" to message)

    /** A user's name and callsign: their profile row, else what they signed up with. */
    internal fun person(call: RpcCall, uid: String): Pair<String, String?> {
        val profile = call.db.first("profiles") { it.str("id") == uid }
        val metadata = call.backend.auth.user(uid)?.metadata
        val callsign = profile?.str("callsign")?.takeIf(String::isNotBlank) ?: metadata?.str("callsign")
        val name = profile?.str("display_name")?.takeIf(String::isNotBlank) ?: metadata?.str("display_name") ?: callsign ?: "Unnamed contact"
        return name to callsign
    }

    /** A member row as the info RPCs return it (GroupMemberSnapshot). */
    internal fun memberJson(call: RpcCall, uid: String, role: String) = person(call, uid).let { (name, callsign) ->
        obj("user_id" to uid, "display_name" to name, "callsign" to callsign, "role" to role, "is_you" to (uid == call.uid))
    }

    private fun group(db: Db, id: String?) = db.first("conversations") { it.str("id") == id && it.str("type") == "group" }
    private fun role(db: Db, id: String?, uid: String?) = db.first(MEMBERS) { it.str("conversation_id") == id && it.str("user_id") == uid }?.let { it.str("role") ?: "member" }
    private fun members(db: Db, id: String) = db.select(MEMBERS) { it.str("conversation_id") == id }

    /** Inserts [uid] as a member of [id] unless already one; a membership change bumps the epoch. */
    internal fun join(db: Db, id: String, uid: String, role: String = "member") {
        if (db.isMember(uid, id)) return
        db.insert(MEMBERS, obj("conversation_id" to id, "user_id" to uid, "role" to role))
        bump(db, id)
    }

    private fun bump(db: Db, id: String) = db.update("conversations", { it.str("id") == id }) { row ->
        row.with("membership_epoch" to (((row["membership_epoch"] as? JsonPrimitive)?.longOrNull ?: 1) + 1), "updated_at" to nowIso())
    }

    /** Whether a member with [role] may act on one with [target]: the owner on anyone else, an admin on plain members. */
    private fun manages(role: String?, target: String?) = role == "owner" && target != "owner" || role == "admin" && target == "member"

    /** Creates the group under the app's id (a repeat of the same id by its creator answers it again), the caller its owner. */
    private fun create(call: RpcCall): JsonObject {
        val uid = call.user()
        val id = call.string("p_client_conversation_id")
        val existing = call.db.first("conversations") { it.str("id") == id }
        if (existing != null) {
            return if (existing.str("created_by") == uid) obj("success" to true, "conversation_id" to id) else refused("conversation id already in use", "23505")
        }
        val memberIds = call.strings("p_member_ids").distinct().filter { it != uid }
        if (memberIds.any { call.backend.auth.user(it) == null }) return refused("group member is not a known user", "23503")
        call.db.insert("conversations", obj(
            "id" to id, "type" to "group", "title" to call.stringOrNull("p_title")?.trim().orEmpty(), "description" to "",
            "avatar_path" to null, "who_can_add_members" to "admins", "membership_epoch" to 1, "created_by" to uid, "last_message_at" to null,
        ))
        call.db.insert(MEMBERS, obj("conversation_id" to id, "user_id" to uid, "role" to "owner"))
        memberIds.forEach { call.db.insert(MEMBERS, obj("conversation_id" to id, "user_id" to it, "role" to "member")) }
        return obj("success" to true, "conversation_id" to id)
    }

    /** GroupInfoSnapshot for a member; join requests only for those who run the group. */
    private fun info(call: RpcCall): JsonObject {
        val uid = call.user()
        val id = call.string("p_conversation_id")
        val group = group(call.db, id) ?: return refused("Group unavailable", "P0002")
        val mine = role(call.db, id, uid) ?: return refused("Group unavailable", "42501")
        val rows = members(call.db, id)
        val requests = if (mine == "owner" || mine == "admin") {
            call.db.select(REQUESTS) { it.str("conversation_id") == id && it.str("status") == "pending" }.map { request ->
                val (name, callsign) = person(call, request.str("user_id")!!)
                obj("request_id" to request.str("id"), "user_id" to request.str("user_id"), "display_name" to name, "callsign" to callsign, "created_at" to request.str("created_at"))
            }
        } else emptyList()
        return obj(
            "success" to true, "conversation_id" to id, "name" to group.str("title").orEmpty().ifBlank { "Unnamed group" },
            "description" to group.str("description").orEmpty(), "avatar_path" to group.str("avatar_path"),
            "who_can_add_members" to (group.str("who_can_add_members") ?: "admins"), "membership_epoch" to group["membership_epoch"],
            "current_user_role" to mine, "member_count" to rows.size,
            "members" to JsonArray(rows.map { memberJson(call, it.str("user_id")!!, it.str("role") ?: "member") }),
            "pending_requests" to JsonArray(requests),
        )
    }

    /** Owners and admins change the name, description, image and who may add; null leaves a field. */
    private fun updateDetails(call: RpcCall): JsonObject {
        val id = call.string("p_conversation_id")
        group(call.db, id) ?: return refused("Group unavailable", "P0002")
        if (role(call.db, id, call.user()) !in setOf("owner", "admin")) return refused("Only group admins can change group info")
        val name = call.stringOrNull("p_name")?.trim()
        if (name != null && name.isEmpty()) return refused("Group name is required", "22023")
        val who = call.stringOrNull("p_who_can_add_members")
        if (who != null && who !in setOf("admins", "everyone")) return refused("who_can_add_members must be admins or everyone", "22023")
        val clear = call.bool("p_clear_avatar") == true
        call.db.update("conversations", { it.str("id") == id }) { row ->
            var out = row.with("updated_at" to nowIso())
            if (name != null) out = out.with("title" to name)
            call.stringOrNull("p_description")?.let { out = out.with("description" to it.trim()) }
            call.stringOrNull("p_avatar_path")?.let { out = out.with("avatar_path" to it) }
            if (clear) out = out.with("avatar_path" to null)
            if (who != null) out = out.with("who_can_add_members" to who)
            out
        }
        return obj("success" to true, "conversation_id" to id)
    }

    /** Owners and admins add, or any member when the group lets everyone add. */
    private fun addMembers(call: RpcCall): JsonObject {
        val id = call.string("p_conversation_id")
        val group = group(call.db, id) ?: return refused("Group unavailable", "P0002")
        val mine = role(call.db, id, call.user()) ?: return refused("Group unavailable")
        if (mine == "member" && group.str("who_can_add_members") != "everyone") return refused("Only group admins can add members")
        val ids = call.strings("p_member_user_ids").distinct()
        if (ids.any { call.backend.auth.user(it) == null }) return refused("group member is not a known user", "23503")
        ids.forEach { join(call.db, id, it) }
        return obj("success" to true, "conversation_id" to id)
    }

    private fun removeMember(call: RpcCall): JsonObject {
        val id = call.string("p_conversation_id")
        val target = call.string("p_member_user_id")
        val mine = role(call.db, id, call.user()) ?: return refused("Group unavailable")
        val theirs = role(call.db, id, target) ?: return refused("Not a member of this group", "P0002")
        if (target == call.uid || !manages(mine, theirs)) return refused("You cannot remove this member")
        call.db.delete(MEMBERS) { it.str("conversation_id") == id && it.str("user_id") == target }
        bump(call.db, id)
        return obj("success" to true, "conversation_id" to id)
    }

    private fun setRole(call: RpcCall): JsonObject {
        val id = call.string("p_conversation_id")
        val target = call.string("p_member_user_id")
        val newRole = call.string("p_role")
        if (newRole !in setOf("admin", "member")) return refused("role must be admin or member", "22023")
        val mine = role(call.db, id, call.user()) ?: return refused("Group unavailable")
        val theirs = role(call.db, id, target) ?: return refused("Not a member of this group", "P0002")
        if (target == call.uid || !manages(mine, theirs)) return refused("You cannot change this member's role")
        call.db.update(MEMBERS, { it.str("conversation_id") == id && it.str("user_id") == target }) { it.with("role" to newRole) }
        return obj("success" to true, "conversation_id" to id)
    }

    /** The owner hands the group to another member and stays on as an admin. */
    private fun transferOwnership(call: RpcCall): JsonObject {
        val uid = call.user()
        val id = call.string("p_conversation_id")
        val target = call.string("p_member_user_id")
        if (role(call.db, id, uid) != "owner") return refused("Only the owner can transfer ownership")
        if (target == uid || role(call.db, id, target) == null) return refused("Not a member of this group", "P0002")
        call.db.update(MEMBERS, { it.str("conversation_id") == id && it.str("user_id") == target }) { it.with("role" to "owner") }
        call.db.update(MEMBERS, { it.str("conversation_id") == id && it.str("user_id") == uid }) { it.with("role" to "admin") }
        return obj("success" to true, "conversation_id" to id)
    }

    /** The caller leaves; an owner's group passes to an admin, else to the longest-standing member. */
    private fun leave(call: RpcCall): JsonObject {
        val uid = call.user()
        val id = call.string("p_conversation_id")
        val mine = role(call.db, id, uid) ?: return refused("Not a member of this group", "P0002")
        call.db.delete(MEMBERS) { it.str("conversation_id") == id && it.str("user_id") == uid }
        if (mine == "owner") {
            val rest = members(call.db, id)
            val heir = rest.firstOrNull { it.str("role") == "admin" } ?: rest.minByOrNull { it.str("joined_at").orEmpty() }
            heir?.let { next -> call.db.update(MEMBERS, { it === next }) { it.with("role" to "owner") } }
        }
        bump(call.db, id)
        return obj("success" to true, "conversation_id" to id, "status" to "removed")
    }

    /** GroupInviteSnapshot of an invite row. */
    private fun inviteJson(call: RpcCall, invite: JsonObject, extra: Map<String, Any?> = emptyMap()): JsonObject {
        val id = invite.str("conversation_id")!!
        val token = invite.str("token")!!
        return obj(
            "success" to true, "status" to (extra["status"] ?: "active"), "invite_id" to invite.str("id"), "conversation_id" to id,
            "token" to token, "invite_link" to "https://comms.example/comms/?groupInvite=$token",
            "name" to group(call.db, id)?.str("title"), "member_count" to members(call.db, id).size,
            "requires_approval" to invite["requires_approval"], "expires_at" to invite.str("expires_at"),
            "max_uses" to invite["max_uses"], "uses" to invite["uses"], "request_id" to extra["request_id"],
        )
    }

    private fun active(invite: JsonObject) = invite.str("revoked_at") == null &&
        invite.str("expires_at")?.let { Instant.parse(it).isAfter(Instant.now()) } != false &&
        ((invite["max_uses"] as? JsonPrimitive)?.longOrNull?.let { max -> ((invite["uses"] as? JsonPrimitive)?.longOrNull ?: 0) < max } != false)

    /** The group's live invite link, made on first ask; reset revokes it and makes a new one with the settings given. */
    private fun invite(call: RpcCall, reset: Boolean): JsonObject {
        val uid = call.user()
        val id = call.string("p_conversation_id")
        group(call.db, id) ?: return refused("Group unavailable", "P0002")
        if (role(call.db, id, uid) !in setOf("owner", "admin")) return refused("Only group admins can manage invites")
        val live = call.db.select(INVITES) { it.str("conversation_id") == id && active(it) }
        if (!reset) live.lastOrNull()?.let { return inviteJson(call, it) }
        call.db.update(INVITES, { it.str("conversation_id") == id && it.str("revoked_at") == null }) { it.with("revoked_at" to nowIso()) }
        val seconds = call.long("p_expires_in_seconds")
        val maxUses = call.long("p_max_uses")
        if (seconds != null && seconds <= 0 || maxUses != null && maxUses <= 0) return refused("Invite limits must be positive", "22023")
        val token = ByteArray(18).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val row = call.db.insert(INVITES, obj(
            "id" to uuid(), "conversation_id" to id, "token" to token, "created_by" to uid,
            "requires_approval" to (call.bool("p_requires_approval") == true),
            "expires_at" to seconds?.let { Instant.now().plusSeconds(it).toString() }, "max_uses" to maxUses, "uses" to 0, "revoked_at" to null,
        ))
        return inviteJson(call, row)
    }

    private fun revokeInvite(call: RpcCall): JsonObject {
        val invite = call.db.first(INVITES) { it.str("id") == call.string("p_invite_id") } ?: return refused("Invite not found", "P0002")
        val id = invite.str("conversation_id")
        if (role(call.db, id, call.user()) !in setOf("owner", "admin")) return refused("Only group admins can manage invites")
        call.db.update(INVITES, { it.str("id") == invite.str("id") }) { it.with("revoked_at" to (it.str("revoked_at") ?: nowIso())) }
        return obj("success" to true, "status" to "revoked", "conversation_id" to id)
    }

    /**
     * Reads the token out of the raw token or the whole link text; preview tells what it opens,
     * redeem joins (or, when the invite asks for approval, files a join request).
     */
    private fun redeem(call: RpcCall, join: Boolean): JsonObject {
        val uid = call.user()
        val token = call.string("p_token").trim().substringAfterLast('=').substringAfterLast('/')
        val invite = call.db.first(INVITES) { it.str("token") == token }?.takeIf(::active) ?: return refused("This invite link is no longer valid", "P0002")
        val id = invite.str("conversation_id")!!
        if (call.db.isMember(uid, id)) return inviteJson(call, invite, mapOf("status" to "member"))
        if (!join) return inviteJson(call, invite)
        if (invite["requires_approval"] == JsonPrimitive(true)) {
            val request = call.db.first(REQUESTS) { it.str("conversation_id") == id && it.str("user_id") == uid && it.str("status") == "pending" }
                ?: call.db.insert(REQUESTS, obj("id" to uuid(), "conversation_id" to id, "user_id" to uid, "invite_id" to invite.str("id"), "status" to "pending", "created_at" to nowIso()))
            return inviteJson(call, invite, mapOf("status" to "pending", "request_id" to request.str("id")))
        }
        join(call.db, id, uid)
        val used = call.db.update(INVITES, { it.str("id") == invite.str("id") }) { it.with("uses" to (((it["uses"] as? JsonPrimitive)?.longOrNull ?: 0) + 1)) }.single()
        return inviteJson(call, used, mapOf("status" to "joined"))
    }

    /** An owner or admin lets the requester in (an invite use) or turns them away. */
    private fun answerRequest(call: RpcCall, approve: Boolean): JsonObject {
        val request = call.db.first(REQUESTS) { it.str("id") == call.string("p_request_id") && it.str("status") == "pending" }
            ?: return refused("Join request not found", "P0002")
        val id = request.str("conversation_id")!!
        if (role(call.db, id, call.user()) !in setOf("owner", "admin")) return refused("Only group admins can answer join requests")
        call.db.update(REQUESTS, { it.str("id") == request.str("id") }) { it.with("status" to if (approve) "approved" else "declined", "answered_by" to call.uid) }
        if (approve) {
            join(call.db, id, request.str("user_id")!!)
            call.db.update(INVITES, { it.str("id") == request.str("invite_id") }) { it.with("uses" to (((it["uses"] as? JsonPrimitive)?.longOrNull ?: 0) + 1)) }
        }
        return obj("success" to true, "request_id" to request.str("id"), "status" to if (approve) "accepted" else "rejected")
    }
}
