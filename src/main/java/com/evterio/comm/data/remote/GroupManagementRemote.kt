/*
 * Wraps group management, invites, join requests and message reactions as Supabase RPC calls, each
 * returning a RemoteResult. Every RPC method runs inside authenticated, which checks the session
 * before handing the body and its stage label to safeRemote. Calls that only need a success flag
 * go through simple; invite calls share inviteCall; info and requestContact decode one row with
 * decodeSingle. Each decode builds metadata with SupabaseResponseDecoder.inspect and logs it
 * before the result becomes Success or a Failure carrying the stage code and the server message.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Singleton
class GroupManagementRemote @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
) {
    /**
     * Passes both the v2 and v1 function names to rpcDataCompat.
     */
    suspend fun info(conversationId: String): RemoteResult<GroupInfoSnapshot> = authenticated("GROUP_INFO") {
        val raw = client.rpcDataCompat("get_group_info_v2", "get_group_info_v1", buildJsonObject { put("p_conversation_id", conversationId) })
        when (val decoded = decodeSingle(raw, "rpc.get_group_info_v2", GroupInfoSnapshot.serializer())) {
            is SupabaseDecoded.Value -> {
                val value = decoded.value
                // A row counts as usable only when its success flag is set and conversationId is
                // non-blank. For example, success=true with an empty id still yields
                // GROUP_UNAVAILABLE, using the server message or a fixed fallback.
                if (value.success && value.conversationId.isNotBlank()) RemoteResult.Success(value)
                else RemoteResult.Failure("GROUP_UNAVAILABLE", value.message ?: "Group unavailable", false)
            }
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure("GROUP_INFO")
        }
    }

    suspend fun updateDetails(
        conversationId: String,
        name: String? = null,
        description: String? = null,
        avatarPath: String? = null,
        clearAvatar: Boolean = false,
        whoCanAddMembers: String? = null,
    ): RemoteResult<Unit> = simple("update_group_details_v2", "GROUP_DETAILS") {
        // Every nullable argument is sent as an explicit JSON null instead of being left out, so
        // the RPC always receives the full parameter set. Clearing the avatar is a separate
        // boolean, independent of whether avatarPath is null.
        it.put("p_conversation_id", conversationId)
        if (name == null) it.put("p_name", JsonNull) else it.put("p_name", name)
        if (description == null) it.put("p_description", JsonNull) else it.put("p_description", description)
        if (avatarPath == null) it.put("p_avatar_path", JsonNull) else it.put("p_avatar_path", avatarPath)
        it.put("p_clear_avatar", clearAvatar)
        if (whoCanAddMembers == null) it.put("p_who_can_add_members", JsonNull) else it.put("p_who_can_add_members", whoCanAddMembers)
    }

    suspend fun addMembers(conversationId: String, userIds: List<String>): RemoteResult<Unit> = simple("add_group_members_v1", "GROUP_ADD_MEMBERS") { p ->
        p.put("p_conversation_id", conversationId)
        // Duplicate ids are dropped, keeping first-seen order: [a, b, a] is sent as [a, b]. An
        // empty list is sent as an empty array.
        p.put("p_member_user_ids", JsonArray(userIds.distinct().map { JsonPrimitive(it) }))
    }

    suspend fun removeMember(conversationId: String, userId: String): RemoteResult<Unit> = simple("remove_group_member_v1", "GROUP_REMOVE_MEMBER") { p ->
        p.put("p_conversation_id", conversationId)
        p.put("p_member_user_id", userId)
    }

    suspend fun setRole(conversationId: String, userId: String, role: String): RemoteResult<Unit> = simple("set_group_member_role_v1", "GROUP_ROLE") { p ->
        p.put("p_conversation_id", conversationId)
        p.put("p_member_user_id", userId)
        // Kotlin's lowercase() is locale-independent, so "Admin" is sent as "admin" on every
        // device.
        p.put("p_role", role.lowercase())
    }

    suspend fun transferOwnership(conversationId: String, userId: String): RemoteResult<Unit> = simple("transfer_group_ownership_v1", "GROUP_TRANSFER_OWNER") { p ->
        p.put("p_conversation_id", conversationId)
        p.put("p_member_user_id", userId)
    }

    suspend fun leave(conversationId: String): RemoteResult<Unit> = simple("leave_group_v1", "GROUP_LEAVE") {
        it.put("p_conversation_id", conversationId)
    }

    /**
     * The String result is either a request id or "trusted:" followed by the member's user id.
     * Callers must check for that prefix to tell the two cases apart.
     */
    suspend fun requestContact(conversationId: String, userId: String): RemoteResult<String> = authenticated("GROUP_PAIR_MEMBER") {
        val raw = client.rpcDataCompat("request_group_member_pairing_v1", params = buildJsonObject {
            put("p_conversation_id", conversationId)
            put("p_target_user_id", userId)
        })
        when (val decoded = decodeSingle(raw, "rpc.request_group_member_pairing_v1", PairingFromGroupResponse.serializer())) {
            is SupabaseDecoded.Value -> {
                val value = decoded.value
                val requestId = value.requestId
                when {
                    // A success flag with a blank request id does not count as success here. Such
                    // a row falls through to the already_trusted check and otherwise becomes
                    // GROUP_PAIRING_FAILED.
                    value.success && !requestId.isNullOrBlank() -> RemoteResult.Success(requestId)
                    // The member is already a trusted contact; report their id instead of a request id
                    value.status == "already_trusted" && !value.targetUserId.isNullOrBlank() -> RemoteResult.Success("trusted:${value.targetUserId}")
                    else -> RemoteResult.Failure("GROUP_PAIRING_FAILED", value.message ?: "Message request was not created", false)
                }
            }
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure("GROUP_PAIR_MEMBER")
        }
    }

    /**
     * Builds the same parameter shape as resetInvite. A null expiry or use limit is sent as JSON
     * null rather than omitted.
     */
    suspend fun createInvite(conversationId: String, requireApproval: Boolean, expiresInSeconds: Long?, maxUses: Int?): RemoteResult<GroupInviteSnapshot> = inviteCall(
        "create_group_invite_v1",
        "GROUP_INVITE_CREATE",
        buildJsonObject {
            put("p_conversation_id", conversationId)
            put("p_requires_approval", requireApproval)
            if (expiresInSeconds == null) put("p_expires_in_seconds", JsonNull) else put("p_expires_in_seconds", expiresInSeconds)
            if (maxUses == null) put("p_max_uses", JsonNull) else put("p_max_uses", maxUses)
        }
    )
    suspend fun resetInvite(conversationId: String, requireApproval: Boolean, expiresInSeconds: Long?, maxUses: Int?): RemoteResult<GroupInviteSnapshot> = inviteCall(
        "reset_group_invite_v1",
        "GROUP_INVITE_RESET",
        buildJsonObject {
            put("p_conversation_id", conversationId)
            put("p_requires_approval", requireApproval)
            if (expiresInSeconds == null) put("p_expires_in_seconds", JsonNull) else put("p_expires_in_seconds", expiresInSeconds)
            if (maxUses == null) put("p_max_uses", JsonNull) else put("p_max_uses", maxUses)
        }
    )
    suspend fun revokeInvite(inviteId: String): RemoteResult<Unit> = simple("revoke_group_invite_v1", "GROUP_INVITE_REVOKE") { it.put("p_invite_id", inviteId) }
    /**
     * The token or link is sent unchanged as p_token; no parsing happens on this side.
     */
    suspend fun previewInvite(tokenOrLink: String): RemoteResult<GroupInviteSnapshot> = inviteCall("preview_group_invite_v1", "GROUP_INVITE_PREVIEW", buildJsonObject { put("p_token", tokenOrLink) })
    suspend fun redeemInvite(tokenOrLink: String): RemoteResult<GroupInviteSnapshot> = inviteCall("redeem_group_invite_v1", "GROUP_INVITE_REDEEM", buildJsonObject { put("p_token", tokenOrLink) })
    suspend fun approveJoin(requestId: String): RemoteResult<Unit> = simple("approve_group_join_request_v1", "GROUP_JOIN_APPROVE") { it.put("p_request_id", requestId) }
    suspend fun declineJoin(requestId: String): RemoteResult<Unit> = simple("decline_group_join_request_v1", "GROUP_JOIN_DECLINE") { it.put("p_request_id", requestId) }

    suspend fun reactions(conversationId: String): RemoteResult<List<MessageReactionSnapshot>> = authenticated("REACTION_LIST") {
        val raw = client.rpcDataCompat("list_message_reactions_v1", params = buildJsonObject { put("p_conversation_id", conversationId) })
        val source = "rpc.list_message_reactions_v1"
        // This name is used only in the metadata passed to inspect for logging.
        val typeName = "List<${MessageReactionSnapshot::class.simpleName}>"
        // A single object counts as a one-item list and a missing value as an empty list
        val array = when (val element = SupabaseResponseDecoder.normalized(raw, source)) {
            is JsonArray -> element
            is JsonObject -> JsonArray(listOf(element))
            JsonNull, null -> JsonArray(emptyList())
            else -> null
        }
        val decoded: SupabaseDecoded<List<MessageReactionSnapshot>> = if (array == null) {
            val meta = SupabaseResponseDecoder.inspect(raw, source, typeName)
            SupabaseResponseLogger.log(meta)
            // Unlike decodeSingle, this failure always passes false, even when no rows came back.
            SupabaseDecoded.Failure(meta, false)
        } else {
            try {
                // Each element is decoded separately. One malformed reaction throws, and the catch
                // turns the whole list into a Failure instead of a partial list.
                val list = array.map { SupabaseResponseDecoder.json.decodeFromJsonElement(MessageReactionSnapshot.serializer(), it) }
                val meta = SupabaseResponseDecoder.inspect(raw, source, typeName)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Value(list, meta)
            } catch (e: Throwable) {
                val meta = SupabaseResponseDecoder.inspect(raw, source, typeName, e)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            }
        }
        when (decoded) {
            is SupabaseDecoded.Value -> RemoteResult.Success(decoded.value)
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure("REACTION_LIST")
        }
    }

    suspend fun setReaction(messageId: String, emoji: String): RemoteResult<Unit> = simple("set_message_reaction_v1", "REACTION_SET") {
        it.put("p_message_id", messageId)
        it.put("p_emoji", emoji)
    }

    /**
     * Only the success flag is checked, not any id field. A failed flag is reported with the stage
     * itself as the error code.
     */
    private suspend fun inviteCall(name: String, stage: String, params: JsonObject): RemoteResult<GroupInviteSnapshot> = authenticated(stage) {
        val raw = client.rpcDataCompat(name, params = params)
        when (val decoded = decodeSingle(raw, "rpc.$name", GroupInviteSnapshot.serializer())) {
            is SupabaseDecoded.Value -> {
                val value = decoded.value
                if (value.success) RemoteResult.Success(value)
                else RemoteResult.Failure(stage, value.message ?: "Invite action failed", false)
            }
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure(stage)
        }
    }

    /**
     * The caller's lambda fills the parameter builder. The response is read by rpcContract, whose
     * value exposes only success and message, so any other payload data is discarded.
     */
    private suspend fun simple(name: String, stage: String, params: (JsonObjectBuilder) -> Unit): RemoteResult<Unit> = authenticated(stage) {
        val raw = client.rpcDataCompat(name, params = buildJsonObject(params))
        when (val decoded = SupabaseResponseDecoder.rpcContract(raw, "rpc.$name")) {
            is SupabaseDecoded.Value -> {
                val value = decoded.value
                if (value.success) RemoteResult.Success(Unit)
                else RemoteResult.Failure(stage, value.message ?: "Action failed", false)
            }
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure(stage)
        }
    }

    // Decodes the single row of an RPC response; an absent row is reported as an empty failure
    private inline fun <reified T> decodeSingle(raw: String, source: String, serializer: KSerializer<T>): SupabaseDecoded<T> {
        // The reified type is used only for its simple name in log metadata. It falls back to an
        // empty string when the name is unavailable.
        val typeName = T::class.simpleName ?: ""
        // The normalized response is reduced to one element by single. A null result or a JSON
        // null both lead to the absent-row branch below.
        val element = SupabaseResponseDecoder.single(SupabaseResponseDecoder.normalized(raw, source))
        return if (element != null && element !is JsonNull) {
            try {
                // Any Throwable from decoding, not only serialization errors, is caught and turned
                // into a logged Failure carrying the exception's metadata.
                val value = SupabaseResponseDecoder.json.decodeFromJsonElement(serializer, element)
                val meta = SupabaseResponseDecoder.inspect(raw, source, typeName)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Value(value, meta)
            } catch (e: Throwable) {
                val meta = SupabaseResponseDecoder.inspect(raw, source, typeName, e)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            }
        } else {
            val meta = SupabaseResponseDecoder.inspect(raw, source, typeName)
            SupabaseResponseLogger.log(meta)
            // The second flag is true only when inspect reports zero rows, which separates an
            // empty response from a present but undecodable one.
            SupabaseDecoded.Failure(meta, meta.rowCount == 0)
        }
    }

    /**
     * When ensureAuthenticated returns false, no RPC is sent and the block never runs. The result
     * is an AUTH_REQUIRED failure with the last flag set to true.
     */
    private suspend fun <T> authenticated(stage: String, block: suspend () -> RemoteResult<T>): RemoteResult<T> =
        if (!auth.ensureAuthenticated()) RemoteResult.Failure("AUTH_REQUIRED", "Connect to the backend and retry", true)
        else safeRemote(stage, block)

    companion object {
        // Parses an ISO-8601 instant string, for example one ending in Z, into epoch milliseconds.
        // A null input or a string that Instant.parse rejects both give null, because runCatching
        // swallows the parse exception.
        fun expiryMillis(value: String?): Long? = value?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
    }
}
