/*
 * Creates, hides and syncs conversations against Supabase and mirrors them into the local Room
 * tables for channels, members, messages, attachments and outbox. createOrGetDirect and
 * createGroup call versioned RPCs and check the reply through SupabaseResponseDecoder, but only
 * the direct path writes local rows. syncConversations reads the current user's memberships,
 * tombstones and announcement links, then visits each remote conversation in turn. For each one it
 * either purges hidden content or upserts one channel plus its other members. A local channel id
 * is reused when a matching channel exists and otherwise equals the remote conversation id, so
 * later lookups by remote id find the same row. Remote calls run inside safeRemote, and each
 * public method answers with a RemoteResult.
 */
package com.evterio.comm.data.remote

import android.util.Log
import androidx.room.withTransaction
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ChannelMemberDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.database.InRangeDatabase
import com.evterio.comm.data.local.entity.ChannelEntity
import com.evterio.comm.data.local.entity.ChannelMemberEntity
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.repository.ConversationRemoteDataSource
import com.evterio.comm.domain.repository.RemoteGroupConversation
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds the Supabase client, the auth manager, each DAO and the database itself; the database is
 * used only for withTransaction, so that multi-table deletes in the purge helpers commit together.
 */
@Singleton
class SupabaseConversationRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val channels: ChannelDao,
    private val members: ChannelMemberDao,
    private val contacts: ContactDao,
    private val messages: MessageDao,
    private val outbox: OutboxMessageDao,
    private val attachments: MessageAttachmentDao,
    private val database: InRangeDatabase,
) : ConversationRemoteDataSource {
    /**
     * Returns the local channel id for a direct chat with contact. A stored direct channel that
     * already has a remote conversation id returns at once with no network call. A contact without
     * remoteUserId fails as not retryable. Otherwise the RPC result becomes a local channel plus
     * one member row for the contact.
     */
    override suspend fun createOrGetDirect(contact: InRangeContact): RemoteResult<String> {
        // Only the first eight characters of ids are logged, and the remote user id only as a
        // presence flag.
        Log.i(
            "AnonIncogFlow",
            "SupabaseConversationRemoteDataSource.createOrGetDirect entry contactId=${contact.id.take(8)} hasRemoteUser=${contact.remoteUserId != null}",
        )
        // A direct channel found here without remoteConversationId does not return early; its id
        // and fields are kept when the RPC result is upserted below.
        val existing = channels.getDirectForContact(contact.id)
        existing?.remoteConversationId?.let {
            Log.i(
                "AnonIncogFlow",
                "SupabaseConversationRemoteDataSource.createOrGetDirect result success source=existing channelId=${existing.id.take(8)}",
            )
            return RemoteResult.Success(existing.id)
        }
        val remoteUserId = contact.remoteUserId ?: run {
            Log.e(
                "AnonIncogFlow",
                "SupabaseConversationRemoteDataSource.createOrGetDirect error code=CONTACT_NOT_REMOTE retryable=false",
            )
            return RemoteResult.Failure("CONTACT_NOT_REMOTE", "Contact has no remote user ID", false)
        }
        return safeRemote("CONVERSATION_CREATE_FAILED") {
            // Both the v4 and v3 RPC names go to rpcDataCompat with the same other_user_id
            // argument; the decoder label below carries no version.
            val response = client.rpcDataCompat(
                "create_direct_conversation_v4",
                "create_direct_conversation_v3",
                buildJsonObject { put("other_user_id", remoteUserId) },
            )
            when (val decoded = SupabaseResponseDecoder.rpcContract(
                response,
                "rpc.create_direct_conversation",
            )) {
                is SupabaseDecoded.Value -> {
                    val value = decoded.value
                    // A reply counts only when success is true and conversationId is non-null.
                    // success=false with an id still fails, using the server message when present.
                    val remoteConversationId = value.conversationId
                        ?.takeIf { value.success }
                        ?: return@safeRemote RemoteResult.Failure(
                            code = "CONVERSATION_RESPONSE_INVALID",
                            message = value.message ?: "Conversation RPC returned no UUID",
                            retryable = false,
                        ).also {
                            Log.e(
                                "AnonIncogFlow",
                                "SupabaseConversationRemoteDataSource.createOrGetDirect error code=${it.code} retryable=${it.retryable}",
                            )
                        }
                    val now = System.currentTimeMillis()
                    // Keeping existing.id leaves rows already keyed to that channel in place. New
                    // chats use the remote conversation id, the same default syncConversations
                    // uses, so both paths land on one row.
                    val localId = existing?.id ?: remoteConversationId
                    // Fields from an existing channel survive; a blank owner falls back to
                    // "remote" and a non-positive createdAt to now, so createdAt 0 becomes the
                    // current time.
                    channels.upsert(
                        ChannelEntity(
                            id = localId,
                            name = ContactIdentity.primary(contact),
                            secret = true,
                            unread = existing?.unread ?: 0,
                            type = "Direct",
                            description = existing?.description ?: "",
                            ownerId = existing?.ownerId?.takeIf(String::isNotBlank) ?: "remote",
                            createdAt = existing?.createdAt?.takeIf { it > 0 } ?: now,
                            remoteConversationId = remoteConversationId,
                            remoteContactId = contact.id,
                            lastRemoteSyncAt = now,
                        ),
                    )
                    // Only the contact is stored as a member; the current user gets no member row,
                    // matching syncConversations, which filters them out.
                    members.upsertAll(
                        listOf(
                            ChannelMemberEntity(
                                localId,
                                contact.id,
                                now,
                                remoteUserId,
                            ),
                        ),
                    )
                    Log.i(
                        "AnonIncogFlow",
                        "SupabaseConversationRemoteDataSource.createOrGetDirect result success source=rpc channelId=${localId.take(8)}",
                    )
                    RemoteResult.Success(localId)
                }
                is SupabaseDecoded.Failure -> decoded.toRemoteFailure("CONVERSATION_CREATE").also {
                    Log.e(
                        "AnonIncogFlow",
                        "SupabaseConversationRemoteDataSource.createOrGetDirect error code=${it.code} retryable=${it.retryable}",
                    )
                }
            }
        }
    }

    /**
     * Writes nothing locally, unlike createOrGetDirect; on success the caller gets the remote id
     * paired with the title it passed in.
     */
    override suspend fun createGroup(
        clientConversationId: String,
        title: String,
        remoteMemberIds: List<String>,
    ): RemoteResult<RemoteGroupConversation> = safeRemote("GROUP_CREATE_RPC") {
        val response = client.rpcDataCompat(
            "create_group_conversation_v4",
            "create_group_conversation_v3",
            buildJsonObject {
                put("p_client_conversation_id", clientConversationId)
                put("p_title", title)
                // Member ids are deduplicated before sending, so ["a","a","b"] goes out as
                // ["a","b"].
                put("p_member_ids", JsonArray(remoteMemberIds.distinct().map { JsonPrimitive(it) }))
            },
        )
        when (val decoded = SupabaseResponseDecoder.rpcContract(
            response,
            "rpc.create_group_conversation_v4",
        )) {
            is SupabaseDecoded.Value -> {
                val value = decoded.value
                // An invalid reply also carries stage GROUP_CREATE_RPC and category EMPTY_RESULT,
                // on top of the code.
                val remoteConversationId = value.conversationId
                    ?.takeIf { value.success }
                    ?: return@safeRemote RemoteResult.Failure(
                        code = "GROUP_RESPONSE_INVALID",
                        message = value.message ?: "Group creation returned no conversation ID",
                        retryable = false,
                        stage = "GROUP_CREATE_RPC",
                        category = "EMPTY_RESULT",
                    )
                RemoteResult.Success(
                    RemoteGroupConversation(
                        remoteConversationId,
                        title,
                    ),
                )
            }
            is SupabaseDecoded.Failure -> decoded.toRemoteFailure("GROUP_CREATE_RPC")
        }
    }

    /**
     * Only calls the RPC and leaves local rows untouched; the reply body is ignored, so any call
     * that returns counts as success.
     */
    override suspend fun hideForCurrentUser(conversationId: String): RemoteResult<Unit> =
        safeRemote("CONVERSATION_HIDE_FAILED") {
            client.postgrest.rpc(
                "hide_conversation_for_me_v1",
                buildJsonObject { put("p_conversation_id", conversationId) },
            )
            RemoteResult.Success(Unit)
        }

    /**
     * Pulls every conversation the user belongs to and reconciles local channels one at a time.
     * The team bootstrap and the announcement lookup are wrapped in runCatching, so their failures
     * do not end the sync; the other reads run directly under safeRemote.
     */
    override suspend fun syncConversations(currentUserId: String): RemoteResult<Unit> = safeRemote(
        "CONVERSATION_SYNC_FAILED",
    ) {
        // Checked before any network call; the failure is retryable so callers can run sync again
        // once auth is ready.
        if (!auth.readyForRemoteWork(currentUserId)) {
            return@safeRemote RemoteResult.Failure(
                "AUTH_REQUIRED",
                "Conversation sync is paused until authentication is ready",
                retryable = true,
            )
        }
        // A server-side step run before memberships are read; a failure is logged as a warning and
        // the sync goes on.
        runCatching { client.postgrest.rpc("sync_my_teams_to_comms_v1") }
            .onFailure { error -> Log.w("AnonIncogTeams", "Shared team bootstrap deferred", error) }
        // These rows supply only the set of conversation ids; grouping below collapses duplicates.
        val myMemberRows = client.from("conversation_members")
            .select { filter { eq("user_id", currentUserId) } }
            .decodeList<ConversationMemberRow>()
        // Keyed by conversation id; if two tombstones share an id, the later one in the list wins.
        val tombstonesByConversation = client.from("conversation_user_tombstones")
            .select { filter { eq("viewer_user_id", currentUserId) } }
            .decodeList<ConversationTombstoneRow>()
            .associateBy { it.conversationId }
        // If the announcements lookup fails, the set is null; channels already stored as
        // announcements keep that type, and others are classified as group or direct by their own type.
        val announcementConversationIds = runCatching {
            client.from("community_groups")
                .select { filter { eq("group_kind", "announcements") } }
                .decodeList<CommunityConversationLinkRow>()
                .map { it.conversationId }
                .toSet()
        }.getOrNull()
        // One timestamp per pass, so every channel upserted here shares the same lastRemoteSyncAt
        // and, when new, createdAt.
        val now = System.currentTimeMillis()
        // Each conversation costs separate queries for its row and its members, so calls grow with
        // the number of memberships. A conversation row that comes back empty is skipped.
        myMemberRows.groupBy { it.conversationId }.forEach { (remoteConversationId, _) ->
            val conversation = client.from("conversations")
                .select { filter { eq("id", remoteConversationId) } }
                .decodeList<ConversationRow>()
                .firstOrNull()
                ?: return@forEach
            // parseRemoteTime turns an unparseable hiddenThroughAt into the current time, which
            // then counts as hidden up to now.
            val hiddenThroughAt = tombstonesByConversation[remoteConversationId]
                ?.hiddenThroughAt
                ?.let(::parseRemoteTime)
            val lastMessageAt = conversation.lastMessageAt?.let(::parseRemoteTime)
            val existingByRemote = channels.getByRemoteId(remoteConversationId)
            if (hiddenThroughAt != null) {
                // Hidden with nothing newer: drop the local channel; otherwise trim the hidden history.
                if (lastMessageAt == null || lastMessageAt <= hiddenThroughAt) {
                    // Example: hidden through 1000 with the last message at 900, or with no last
                    // message, removes the channel and all its data; a last message at 1500 keeps
                    // the channel and trims only the older history.
                    existingByRemote?.let { purgeHiddenChannel(it.id) }
                    return@forEach
                }
                // A conversation with no local channel yet has nothing to trim; trimming runs
                // before the channel is rewritten below.
                existingByRemote?.id?.let { purgeHiddenHistory(it, hiddenThroughAt) }
            }
            val memberRows = client.from("conversation_members")
                .select { filter { eq("conversation_id", remoteConversationId) } }
                .decodeList<ConversationMemberRow>()
            // Order matters. A failed announcement lookup keeps a stored announcement type, and a
            // successful lookup decides membership. After that, a conversation type of "group" in
            // any letter case maps to PrivateGroup and any other value to Direct.
            val type = when {
                announcementConversationIds == null &&
                    existingByRemote?.type == ChannelType.CommunityAnnouncement.name -> ChannelType.CommunityAnnouncement
                remoteConversationId in announcementConversationIds.orEmpty() -> ChannelType.CommunityAnnouncement
                conversation.type.equals("group", ignoreCase = true) -> ChannelType.PrivateGroup
                else -> ChannelType.Direct
            }
            // Read again after the purge, which may have rewritten the row with unread set to 0,
            // so the upsert below carries that reset forward.
            val channelByRemote = channels.getByRemoteId(remoteConversationId)
            // The first member who is not the current user; this is used only when the type is
            // Direct.
            val remoteOtherId = memberRows.map { it.userId }.firstOrNull { it != currentUserId }
            val entityContact = remoteOtherId
                ?.takeIf { type == ChannelType.Direct }
                ?.let { contacts.getByRemoteId(it) }
            // Falls back to the contact's direct channel, which may still lack a remote id, so
            // sync adopts that channel instead of adding a second one.
            val existing = channelByRemote
                ?: entityContact?.let { channels.getDirectForContact(it.id) }
            // If the contact's direct channel is already bound to a different remote conversation,
            // this conversation is skipped, so this pass adds no second direct channel for that
            // contact.
            if (
                type == ChannelType.Direct &&
                existing?.remoteConversationId != null &&
                existing.remoteConversationId != remoteConversationId
            ) {
                return@forEach
            }
            val localId = existing?.id ?: remoteConversationId
            // Direct names come from the contact: private nickname, then display name, then
            // callsign, then a short id built from anonId, remoteUserId or the local id, each step
            // taken when the previous one is blank. Other cases prefer the remote title, then the
            // stored name, then a fixed label per type.
            val displayName = when {
                type == ChannelType.Direct && entityContact != null -> {
                    entityContact.privateNickname.ifBlank {
                        entityContact.displayName.ifBlank {
                            entityContact.callsign.ifBlank {
                                ContactIdentity.shortId(
                                    entityContact.anonId.ifBlank { entityContact.remoteUserId ?: entityContact.id },
                                )
                            }
                        }
                    }
                }
                !conversation.title.isNullOrBlank() -> conversation.title
                existing != null -> existing.name
                type == ChannelType.PrivateGroup -> "Private group"
                type == ChannelType.CommunityAnnouncement -> "Announcements"
                else -> "Direct conversation"
            }
            // Unlike createOrGetDirect, ownerId and createdAt are copied here with no blank or
            // zero check.
            channels.upsert(
                ChannelEntity(
                    id = localId,
                    name = displayName,
                    secret = true,
                    unread = existing?.unread ?: 0,
                    type = type.name,
                    description = existing?.description ?: "",
                    ownerId = existing?.ownerId ?: "remote",
                    createdAt = existing?.createdAt ?: now,
                    remoteConversationId = remoteConversationId,
                    remoteContactId = entityContact?.id ?: existing?.remoteContactId,
                    lastRemoteSyncAt = now,
                ),
            )
            // A member is stored under the local contact id when a contact matches the remote
            // user, otherwise under the raw remote user id; a missing or unparseable joinedAt
            // becomes now.
            val entityMembers = memberRows
                .filter { it.userId != currentUserId }
                .map { member ->
                    val memberContact = contacts.getByRemoteId(member.userId)
                    ChannelMemberEntity(
                        localId,
                        memberContact?.id ?: member.userId,
                        parseRemoteTime(member.joinedAt),
                        member.userId,
                    )
                }
            // Rows are only upserted, so members who left remotely are not removed here.
            members.upsertAll(entityMembers)
        }
        RemoteResult.Success(Unit)
    }

    /**
     * Deletes the messages that rowsForChannelThrough returns for the cutoff, with their
     * attachments. Cache files are deleted outside the transaction and their errors are ignored.
     * The row deletes and the unread reset then commit together.
     */
    private suspend fun purgeHiddenHistory(channelId: String, hiddenThroughAt: Long) {
        val doomed = messages.rowsForChannelThrough(channelId, hiddenThroughAt)
        // With nothing to delete, unread and lastRemoteSyncAt stay as they were.
        if (doomed.isEmpty()) return
        doomed.forEach { message ->
            val attachment = attachments.getForMessage(message.id)
            attachment?.encryptedCachePath?.let { path ->
                runCatching { File(path).takeIf(File::exists)?.delete() }
            }
        }
        database.withTransaction {
            // Attachment rows are removed message by message before their messages are deleted.
            doomed.forEach { attachments.deleteForMessage(it.id) }
            messages.deleteForChannelThrough(channelId, hiddenThroughAt)
            // Unread is reset to zero whether or not newer unread messages remain after the
            // cutoff.
            channels.get(channelId)?.let { channel ->
                channels.upsert(
                    channel.copy(
                        unread = 0,
                        lastRemoteSyncAt = System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    /**
     * Removes a channel with its attachments, messages, outbox entries and members. Message rows
     * are read before the transaction because their ids are needed to clear outbox entries after
     * the messages themselves are gone.
     */
    private suspend fun purgeHiddenChannel(channelId: String) {
        attachments.rowsForChannel(channelId).forEach { attachment ->
            attachment.encryptedCachePath?.let { path ->
                runCatching { File(path).takeIf(File::exists)?.delete() }
            }
        }
        val messageRows = messages.rowsForChannel(channelId)
        database.withTransaction {
            attachments.deleteForChannel(channelId)
            messages.deleteForChannel(channelId)
            messageRows.forEach { message ->
                outbox.deleteForMessage(message.id)
            }
            members.deleteForChannel(channelId)
            // The channel is fetched first so the DAO can delete the entity; a channel that is
            // already gone is ignored.
            channels.get(channelId)?.let { channels.delete(it) }
        }
    }

    /**
     * Parses an ISO-8601 instant to epoch millis; null and unparseable input both fall back to the
     * current time.
     */
    private fun parseRemoteTime(value: String?): Long = runCatching {
        value?.let { Instant.parse(it).toEpochMilli() } ?: System.currentTimeMillis()
    }.getOrDefault(System.currentTimeMillis())
}
