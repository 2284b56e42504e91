// Stand-in for the app's backend (see ../BackendStandIn.kt): communities (section 3.7). A community
// is a `communities` row with its members (and their roles) in `community_members`; it owns an
// announcements conversation (a group conversation, linked in `community_groups` with group_kind
// "announcements") whose members are the community's members, and links groups in
// `community_groups` with group_kind "group".
package standin.backend.rpc

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import standin.backend.Db
import standin.backend.RpcCall
import standin.backend.RpcRegistry
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.str
import standin.backend.uuid
import standin.backend.with
import standin.backend.rpc.GroupRpcs.refused

object CommunityRpcs {
    private const val COMMUNITIES = "communities"
    private const val MEMBERS = "community_members"
    private const val LINKS = "community_groups"

    fun register(rpcs: RpcRegistry) {
        rpcs["list_communities_v1"] = ::list
        rpcs["get_community_info_v1"] = ::info
        rpcs["create_community_v1"] = ::create
        rpcs["update_community_v1"] = ::update
        rpcs["add_community_group_v1"] = ::addGroup
        rpcs["remove_community_group_v1"] = ::removeGroup
        rpcs["add_community_members_v1"] = ::addMembers
        rpcs["remove_community_member_v1"] = ::removeMember
        rpcs["set_community_member_role_v1"] = ::setRole
        rpcs["transfer_community_ownership_v1"] = ::transferOwnership
        rpcs["leave_community_v1"] = ::leave
        rpcs["delete_community_v1"] = ::delete
    }

    private fun community(db: Db, id: String?) = db.first(COMMUNITIES) { it.str("id") == id }
    private fun role(db: Db, id: String?, uid: String?) = db.first(MEMBERS) { it.str("community_id") == id && it.str("user_id") == uid }?.str("role")
    private fun members(db: Db, id: String) = db.select(MEMBERS) { it.str("community_id") == id }
    private fun links(db: Db, id: String) = db.select(LINKS) { it.str("community_id") == id }
    private fun runs(role: String?) = role == "owner" || role == "admin"
    private fun manages(role: String?, target: String?) = role == "owner" && target != "owner" || role == "admin" && target == "member"
    private fun touch(db: Db, id: String) = db.update(COMMUNITIES, { it.str("id") == id }) { it.with("updated_at" to nowIso()) }

    /** Adds [uid] to the community and so to its announcements conversation. */
    private fun join(db: Db, community: JsonObject, uid: String, role: String = "member") {
        val id = community.str("id")!!
        if (role(db, id, uid) == null) db.insert(MEMBERS, obj("community_id" to id, "user_id" to uid, "role" to role, "joined_at" to nowIso()))
        community.str("announcements_conversation_id")?.let { GroupRpcs.join(db, it, uid, if (role == "member") "member" else role) }
    }

    /** Takes [uid] out of the community and its announcements conversation. */
    private fun part(db: Db, community: JsonObject, uid: String) {
        db.delete(MEMBERS) { it.str("community_id") == community.str("id") && it.str("user_id") == uid }
        community.str("announcements_conversation_id")?.let { announcements ->
            db.delete("conversation_members") { it.str("conversation_id") == announcements && it.str("user_id") == uid }
        }
    }

    private fun summary(call: RpcCall, community: JsonObject, role: String): JsonObject {
        val id = community.str("id")!!
        return obj(
            "community_id" to id, "name" to community.str("name"), "description" to community.str("description").orEmpty(),
            "avatar_path" to community.str("avatar_path"), "current_user_role" to role,
            "member_count" to members(call.db, id).size, "group_count" to links(call.db, id).size,
            "announcements_conversation_id" to community.str("announcements_conversation_id"), "updated_at" to community.str("updated_at"),
        )
    }

    /** The communities the caller belongs to, most recently changed first. */
    private fun list(call: RpcCall): JsonArray {
        val uid = call.user()
        val mine = call.db.select(MEMBERS) { it.str("user_id") == uid }
        return JsonArray(mine.mapNotNull { row -> community(call.db, row.str("community_id"))?.let { summary(call, it, row.str("role") ?: "member") } }
            .sortedByDescending { it.str("updated_at").orEmpty() })
    }

    private fun info(call: RpcCall): JsonObject {
        val id = call.string("p_community_id")
        val community = community(call.db, id) ?: return refused("Community unavailable", "P0002")
        val mine = role(call.db, id, call.user()) ?: return refused("Community unavailable")
        val groups = links(call.db, id).map { link ->
            val conversation = link.str("conversation_id")!!
            val group = call.db.first("conversations") { it.str("id") == conversation }
            obj(
                "conversation_id" to conversation,
                "name" to (group?.str("title")?.takeIf(String::isNotBlank) ?: if (link.str("group_kind") == "announcements") "Announcements" else "Unnamed group"),
                "group_kind" to link.str("group_kind"), "member_count" to call.db.select("conversation_members") { it.str("conversation_id") == conversation }.size,
                "avatar_path" to group?.str("avatar_path"),
            )
        }.sortedBy { if (it.str("group_kind") == "announcements") 0 else 1 }
        return JsonObject(summary(call, community, mine) + obj(
            "success" to true,
            "members" to JsonArray(members(call.db, id).map { GroupRpcs.memberJson(call, it.str("user_id")!!, it.str("role") ?: "member") }),
            "groups" to JsonArray(groups),
        ))
    }

    /** The community, the caller its owner, plus its announcements conversation. */
    private fun create(call: RpcCall): JsonObject {
        val uid = call.user()
        val name = call.stringOrNull("p_name")?.trim().orEmpty()
        if (name.isEmpty()) return refused("Community name is required", "22023")
        val id = uuid()
        val announcements = uuid()
        call.db.insert("conversations", obj(
            "id" to announcements, "type" to "group", "title" to "$name Announcements", "description" to "", "avatar_path" to null,
            "who_can_add_members" to "admins", "membership_epoch" to 1, "created_by" to uid, "last_message_at" to null,
        ))
        val community = call.db.insert(COMMUNITIES, obj(
            "id" to id, "name" to name, "description" to call.stringOrNull("p_description")?.trim().orEmpty(), "avatar_path" to null,
            "announcements_conversation_id" to announcements, "created_by" to uid, "created_at" to nowIso(), "updated_at" to nowIso(),
        ))
        call.db.insert(LINKS, obj("community_id" to id, "conversation_id" to announcements, "group_kind" to "announcements"))
        join(call.db, community, uid, "owner")
        return obj("success" to true, "community_id" to id, "announcements_conversation_id" to announcements)
    }

    private fun update(call: RpcCall): JsonObject {
        val id = call.string("p_community_id")
        community(call.db, id) ?: return refused("Community unavailable", "P0002")
        if (!runs(role(call.db, id, call.user()))) return refused("Only Community admins can edit it")
        val name = call.stringOrNull("p_name")?.trim()
        if (name != null && name.isEmpty()) return refused("Community name is required", "22023")
        call.db.update(COMMUNITIES, { it.str("id") == id }) { row ->
            var out = row.with("updated_at" to nowIso())
            if (name != null) out = out.with("name" to name)
            call.stringOrNull("p_description")?.let { out = out.with("description" to it.trim()) }
            call.stringOrNull("p_avatar_path")?.let { out = out.with("avatar_path" to it) }
            if (call.bool("p_clear_avatar") == true) out = out.with("avatar_path" to null)
            out
        }
        return obj("success" to true, "community_id" to id)
    }

    /** Owners and admins link a group they belong to; a group sits in one community at a time. */
    private fun addGroup(call: RpcCall): JsonObject {
        val uid = call.user()
        val id = call.string("p_community_id")
        val conversation = call.string("p_conversation_id")
        community(call.db, id) ?: return refused("Community unavailable", "P0002")
        if (!runs(role(call.db, id, uid))) return refused("Only Community admins can add groups")
        call.db.first("conversations") { it.str("id") == conversation && it.str("type") == "group" } ?: return refused("Group unavailable", "P0002")
        if (!call.db.isMember(uid, conversation)) return refused("You are not a member of this group")
        val linked = call.db.first(LINKS) { it.str("conversation_id") == conversation }
        if (linked != null) {
            return if (linked.str("community_id") == id) obj("success" to true, "community_id" to id) else refused("This group already belongs to another Community", "23505")
        }
        call.db.insert(LINKS, obj("community_id" to id, "conversation_id" to conversation, "group_kind" to "group"))
        touch(call.db, id)
        return obj("success" to true, "community_id" to id)
    }

    private fun removeGroup(call: RpcCall): JsonObject {
        val id = call.string("p_community_id")
        val conversation = call.string("p_conversation_id")
        if (!runs(role(call.db, id, call.user()))) return refused("Only Community admins can remove groups")
        val link = call.db.first(LINKS) { it.str("community_id") == id && it.str("conversation_id") == conversation } ?: return refused("Group is not in this Community", "P0002")
        if (link.str("group_kind") == "announcements") return refused("Announcements cannot be removed")
        call.db.delete(LINKS) { it === link }
        touch(call.db, id)
        return obj("success" to true, "community_id" to id)
    }

    private fun addMembers(call: RpcCall): JsonObject {
        val id = call.string("p_community_id")
        val community = community(call.db, id) ?: return refused("Community unavailable", "P0002")
        if (!runs(role(call.db, id, call.user()))) return refused("Only Community admins can add members")
        val ids = call.strings("p_member_user_ids").distinct()
        if (ids.any { call.backend.auth.user(it) == null }) return refused("member is not a known user", "23503")
        ids.forEach { join(call.db, community, it) }
        touch(call.db, id)
        return obj("success" to true, "community_id" to id)
    }

    private fun removeMember(call: RpcCall): JsonObject {
        val id = call.string("p_community_id")
        val target = call.string("p_member_user_id")
        val community = community(call.db, id) ?: return refused("Community unavailable", "P0002")
        val theirs = role(call.db, id, target) ?: return refused("Not a member of this Community", "P0002")
        if (target == call.user() || !manages(role(call.db, id, call.uid), theirs)) return refused("You cannot remove this member")
        part(call.db, community, target)
        touch(call.db, id)
        return obj("success" to true, "community_id" to id)
    }

    private fun setRole(call: RpcCall): JsonObject {
        val id = call.string("p_community_id")
        val target = call.string("p_member_user_id")
        val newRole = call.string("p_role")
        if (newRole !in setOf("admin", "member")) return refused("role must be admin or member", "22023")
        val community = community(call.db, id) ?: return refused("Community unavailable", "P0002")
        val theirs = role(call.db, id, target) ?: return refused("Not a member of this Community", "P0002")
        if (target == call.user() || !manages(role(call.db, id, call.uid), theirs)) return refused("You cannot change this member's role")
        call.db.update(MEMBERS, { it.str("community_id") == id && it.str("user_id") == target }) { it.with("role" to newRole) }
        community.str("announcements_conversation_id")?.let { announcements ->
            call.db.update("conversation_members", { it.str("conversation_id") == announcements && it.str("user_id") == target }) { it.with("role" to newRole) }
        }
        return obj("success" to true, "community_id" to id)
    }

    /** The owner hands the community to another member and stays on as an admin. */
    private fun transferOwnership(call: RpcCall): JsonObject {
        val uid = call.user()
        val id = call.string("p_community_id")
        val target = call.string("p_member_user_id")
        community(call.db, id) ?: return refused("Community unavailable", "P0002")
        if (role(call.db, id, uid) != "owner") return refused("Only the owner can transfer ownership")
        if (target == uid || role(call.db, id, target) == null) return refused("Not a member of this Community", "P0002")
        call.db.update(MEMBERS, { it.str("community_id") == id && it.str("user_id") == target }) { it.with("role" to "owner") }
        call.db.update(MEMBERS, { it.str("community_id") == id && it.str("user_id") == uid }) { it.with("role" to "admin") }
        touch(call.db, id)
        return obj("success" to true, "community_id" to id)
    }

    /** The caller leaves; an owner first hands the community to an admin, else to the longest-standing member. */
    private fun leave(call: RpcCall): JsonObject {
        val uid = call.user()
        val id = call.string("p_community_id")
        val community = community(call.db, id) ?: return refused("Community unavailable", "P0002")
        val mine = role(call.db, id, uid) ?: return refused("Not a member of this Community", "P0002")
        part(call.db, community, uid)
        if (mine == "owner") {
            val rest = members(call.db, id)
            val heir = rest.firstOrNull { it.str("role") == "admin" } ?: rest.minByOrNull { it.str("joined_at").orEmpty() }
            heir?.let { next -> call.db.update(MEMBERS, { it === next }) { it.with("role" to "owner") } }
        }
        return obj("success" to true, "community_id" to id, "status" to "removed")
    }

    /** The owner deletes the community with its announcements conversation; linked groups stay as groups. */
    private fun delete(call: RpcCall): JsonObject {
        val id = call.string("p_community_id")
        val community = community(call.db, id) ?: return refused("Community unavailable", "P0002")
        if (role(call.db, id, call.user()) != "owner") return refused("Only the owner can delete the Community")
        call.db.delete(LINKS) { it.str("community_id") == id }
        call.db.delete(MEMBERS) { it.str("community_id") == id }
        community.str("announcements_conversation_id")?.let { announcements ->
            call.db.delete("conversation_members") { it.str("conversation_id") == announcements }
            call.db.delete("conversations") { it.str("id") == announcements }
        }
        call.db.delete(COMMUNITIES) { it.str("id") == id }
        return obj("success" to true, "community_id" to id, "status" to "removed")
    }
}
