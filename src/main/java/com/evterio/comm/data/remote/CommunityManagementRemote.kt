/*
 * Runs the community-management RPCs on a Supabase backend and returns each outcome as a
 * RemoteResult. Every public call goes through authenticated, which checks the session before any
 * request is sent. list, info and create decode their payloads into snapshot types, log the
 * inspection metadata, then check the payload's own success flag. The other mutations build a
 * parameter object and hand it to simple, which relies on the shared rpc contract and reads only
 * success and message. The stage string given to each call labels its failures.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.RemoteResult

import io.github.jan.supabase.SupabaseClient

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * As a singleton, one instance holds the injected client and auth manager for all callers; it
 * keeps no mutable state of its own.
 */
@Singleton
class CommunityManagementRemote @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager
) {
    suspend fun list(): RemoteResult<List<CommunitySummarySnapshot>> = authenticated("COMMUNITY_LIST") {
        // list sends no parameters, so the RPC is called without a params object.
        val response = client.rpcDataCompat("list_communities_v1")
        val decoder = SupabaseResponseDecoder
        val expected = "List<${CommunitySummarySnapshot::class.simpleName}>"
        val element = decoder.normalized(response, "rpc.list_communities_v1")
        // A single object is treated as a one-item list, null as an empty list.
        val array = when (element) {
            is JsonArray -> element
            is JsonObject -> JsonArray(listOf(element))
            JsonNull, null -> JsonArray(emptyList())
            else -> null
        }
        // Any other JSON shape, such as a bare primitive, leaves array null, so decoding is
        // skipped and the result is a Failure.
        val decoded: SupabaseDecoded<List<CommunitySummarySnapshot>> = if (array == null) {
            val meta = decoder.inspect(response, "rpc.list_communities_v1", expected)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Failure(meta, false)
        } else {
            try {
                // Each element is decoded on its own, so one malformed item throws and fails the
                // whole list; the catch below passes the throwable to inspect so the logged
                // metadata can include it.
                val items = array.map { decoder.json.decodeFromJsonElement(CommunitySummarySnapshot.serializer(), it) }
                val meta = decoder.inspect(response, "rpc.list_communities_v1", expected)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Value(items, meta)
            } catch (e: Throwable) {
                val meta = decoder.inspect(response, "rpc.list_communities_v1", expected, e)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            }
        }
        // A decoded list becomes Success as is, so an empty array gives an empty list rather than
        // a failure.
        when (decoded) {
            is SupabaseDecoded.Value -> RemoteResult.Success(decoded.value)
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure("COMMUNITY_LIST")
        }
    }

    suspend fun info(communityId: String): RemoteResult<CommunityInfoSnapshot> = authenticated("COMMUNITY_INFO") {
        val response = client.rpcDataCompat("get_community_info_v1", params = buildJsonObject { put("p_community_id", communityId) })
        val decoder = SupabaseResponseDecoder
        // If simpleName is null, the expected-type label falls back to an empty string.
        val expected = CommunityInfoSnapshot::class.simpleName ?: ""
        val element = decoder.single(decoder.normalized(response, "rpc.get_community_info_v1"))
        // A missing or JSON null element skips decoding and goes straight to the Failure branch
        // below.
        val decoded: SupabaseDecoded<CommunityInfoSnapshot> = if (element != null && element !is JsonNull) {
            try {
                val value = decoder.json.decodeFromJsonElement(CommunityInfoSnapshot.serializer(), element)
                val meta = decoder.inspect(response, "rpc.get_community_info_v1", expected)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Value(value, meta)
            } catch (e: Throwable) {
                val meta = decoder.inspect(response, "rpc.get_community_info_v1", expected, e)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            }
        } else {
            val meta = decoder.inspect(response, "rpc.get_community_info_v1", expected)
            SupabaseResponseLogger.log(meta)
            // The second Failure argument is true only when the inspected rowCount is 0, so an
            // empty response is flagged apart from a malformed one.
            SupabaseDecoded.Failure(meta, meta.rowCount == 0)
        }
        when (decoded) {
            is SupabaseDecoded.Value -> {
                val value = decoded.value
                // A payload that decodes can still be rejected: success false or a blank
                // communityId both give the non-retryable COMMUNITY_UNAVAILABLE, with the server
                // message when one is present.
                if (value.success && value.communityId.isNotBlank()) RemoteResult.Success(value)
                else RemoteResult.Failure("COMMUNITY_UNAVAILABLE", value.message ?: "Community unavailable", retryable = false)
            }
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure("COMMUNITY_INFO")
        }
    }

    /**
     * Returns the new community's id; decoding follows the same path as info.
     */
    suspend fun create(name: String, description: String): RemoteResult<String> = authenticated("COMMUNITY_CREATE") {
        val response = client.rpcDataCompat("create_community_v1", params = buildJsonObject {
            put("p_name", name)
            put("p_description", description)
        })
        val decoder = SupabaseResponseDecoder
        val expected = CommunityCreateSnapshot::class.simpleName ?: ""
        val element = decoder.single(decoder.normalized(response, "rpc.create_community_v1"))
        val decoded: SupabaseDecoded<CommunityCreateSnapshot> = if (element != null && element !is JsonNull) {
            try {
                val value = decoder.json.decodeFromJsonElement(CommunityCreateSnapshot.serializer(), element)
                val meta = decoder.inspect(response, "rpc.create_community_v1", expected)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Value(value, meta)
            } catch (e: Throwable) {
                val meta = decoder.inspect(response, "rpc.create_community_v1", expected, e)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            }
        } else {
            val meta = decoder.inspect(response, "rpc.create_community_v1", expected)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Failure(meta, meta.rowCount == 0)
        }
        when (decoded) {
            is SupabaseDecoded.Value -> {
                val value = decoded.value
                val createdId = value.communityId
                // communityId is nullable here, so both null and blank ids count as not created,
                // even when success is true.
                if (value.success && !createdId.isNullOrBlank()) RemoteResult.Success(createdId)
                else RemoteResult.Failure("COMMUNITY_CREATE", value.message ?: "Community was not created", retryable = false)
            }
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure("COMMUNITY_CREATE")
        }
    }

    /**
     * All five parameters are always sent; any field left null goes as JSON null, and clearing the
     * avatar is a separate boolean, not inferred from a null avatarPath.
     */
    suspend fun update(
        communityId: String,
        name: String? = null,
        description: String? = null,
        avatarPath: String? = null,
        clearAvatar: Boolean = false
    ): RemoteResult<Unit> = simple("update_community_v1", "COMMUNITY_UPDATE") {
        put("p_community_id", communityId)
        put("p_name", name)
        put("p_description", description)
        put("p_avatar_path", avatarPath)
        put("p_clear_avatar", clearAvatar)
    }

    suspend fun addGroup(communityId: String, conversationId: String): RemoteResult<Unit> = simple("add_community_group_v1", "COMMUNITY_GROUP_ADD") {
        put("p_community_id", communityId)
        put("p_conversation_id", conversationId)
    }

    suspend fun removeGroup(communityId: String, conversationId: String): RemoteResult<Unit> = simple("remove_community_group_v1", "COMMUNITY_GROUP_REMOVE") {
        put("p_community_id", communityId)
        put("p_conversation_id", conversationId)
    }

    suspend fun addMembers(communityId: String, userIds: List<String>): RemoteResult<Unit> = simple("add_community_members_v1", "COMMUNITY_MEMBER_ADD") {
        put("p_community_id", communityId)
        // distinct drops repeated ids and keeps first-seen order, so ["a","b","a"] is sent as
        // ["a","b"]; an empty list is sent as an empty JSON array.
        put("p_member_user_ids", JsonArray(userIds.distinct().map { JsonPrimitive(it) }))
    }

    suspend fun removeMember(communityId: String, userId: String): RemoteResult<Unit> = simple("remove_community_member_v1", "COMMUNITY_MEMBER_REMOVE") {
        put("p_community_id", communityId)
        put("p_member_user_id", userId)
    }

    suspend fun setRole(communityId: String, userId: String, role: String): RemoteResult<Unit> = simple("set_community_member_role_v1", "COMMUNITY_MEMBER_ROLE") {
        put("p_community_id", communityId)
        put("p_member_user_id", userId)
        // lowercase() ignores the device locale, so "Admin" is always sent as "admin".
        put("p_role", role.lowercase())
    }

    suspend fun transferOwnership(communityId: String, userId: String): RemoteResult<Unit> = simple("transfer_community_ownership_v1", "COMMUNITY_TRANSFER_OWNER") {
        put("p_community_id", communityId)
        put("p_member_user_id", userId)
    }

    suspend fun leave(communityId: String): RemoteResult<Unit> = simple("leave_community_v1", "COMMUNITY_LEAVE") {
        put("p_community_id", communityId)
    }

    suspend fun delete(communityId: String): RemoteResult<Unit> = simple("delete_community_v1", "COMMUNITY_DELETE") {
        put("p_community_id", communityId)
    }

    /**
     * name is both the RPC function name and part of the "rpc.$name" label; the params lambda runs
     * inside buildJsonObject. stage becomes the failure code when the server reports success
     * false.
     */
    private suspend fun simple(name: String, stage: String, params: JsonObjectBuilder.() -> Unit): RemoteResult<Unit> = authenticated(stage) {
        val response = client.rpcDataCompat(name, params = buildJsonObject(params))
        SupabaseResponseDecoder.rpcContract(response, "rpc.$name").let { result ->
            when (result) {
                is SupabaseDecoded.Value -> if (result.value.success) RemoteResult.Success(Unit)
                else RemoteResult.Failure(stage, result.value.message ?: "Action failed", retryable = false)
                is SupabaseDecoded.Failure -> result.toRemoteFailure(stage)
            }
        }
    }

    /**
     * When ensureAuthenticated returns false, block never runs and a retryable AUTH_REQUIRED
     * failure is returned; otherwise block runs through safeRemote with the same stage label.
     */
    private suspend fun <T> authenticated(stage: String, block: suspend () -> RemoteResult<T>): RemoteResult<T> =
        if (!auth.ensureAuthenticated()) RemoteResult.Failure("AUTH_REQUIRED", "Connect to the backend and retry", retryable = true)
        else safeRemote(stage, block)
}
