/*
 * Keeps pairing requests in step between local DAO tables and a Supabase backend. create checks
 * the pairing policy, writes a local placeholder row, calls a pairing RPC and then swaps the
 * placeholder for a row keyed by the server's request ID. accept and reject call their RPCs first
 * and write local contact, channel, member and request state only after the server reports
 * success. syncRequests pulls incoming and outgoing request rows, resolves each counterpart's
 * profile and trusted device key, and upserts the merged rows. The pairing request DAO is the
 * state these paths share, and each remote step runs inside safeRemote with its own fallback error
 * code.
 */
package com.evterio.comm.data.remote

import com.evterio.comm.core.pairing.PairingPayloadCodec
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ChannelMemberDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.PairingRequestDao
import com.evterio.comm.data.local.entity.ChannelEntity
import com.evterio.comm.data.local.entity.ChannelMemberEntity
import com.evterio.comm.data.local.entity.ContactEntity
import com.evterio.comm.data.local.entity.PairingRequestEntity
import com.evterio.comm.domain.model.InRangePairingPayloadV2
import com.evterio.comm.domain.model.PairingDirection
import com.evterio.comm.domain.policy.PairingRequestPolicy
import com.evterio.comm.domain.repository.PairingAcceptance
import com.evterio.comm.domain.repository.PairingRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The Supabase client serves both RPC calls and direct table reads and writes, auth supplies the
 * signed-in remote user ID, and the codec parses payload text already stored on local request
 * rows.
 */
@Singleton
class SupabasePairingRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identityManager: LocalIdentityManager,
    private val requests: PairingRequestDao,
    private val contacts: ContactDao,
    private val channels: ChannelDao,
    private val members: ChannelMemberDao,
    private val codec: PairingPayloadCodec,
) : PairingRemoteDataSource {
    /**
     * Used here only to turn payloads into the text stored on request rows; encodeDefaults writes
     * fields even when they hold their default values.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    override suspend fun create(payload: InRangePairingPayloadV2): RemoteResult<String> {
        // Without a signed-in remote user nothing is written locally, and the failure is marked
        // retryable because signing in can clear it.
        val localUserId = auth.remoteUserId() ?: return RemoteResult.Failure(code = "AUTH_REQUIRED", message = "Authenticate before pairing", retryable = true)
        // The policy sees the local and target user IDs, whether a synced pending request to that
        // user exists, and whether a contact with that remote ID is already Trusted; any non-null
        // code ends the call before a local write or network call, and codes other than the two
        // named ones get the pending-request message.
        PairingRequestPolicy.error(localUserId, payload.remoteUserId, requests.syncedPendingFor(payload.remoteUserId) != null, contacts.getByRemoteId(payload.remoteUserId)?.trustStatus == "Trusted")?.let { error ->
            return RemoteResult.Failure(code = error, message = when (error) {
                "SELF_PAIRING" -> "You cannot pair with yourself"
                "CONTACT_DUPLICATE" -> "This person is already trusted"
                else -> "A pairing request is already pending"
            }, retryable = false)
        }
        // The local identity is read or created before the RPC so its device ID can be sent as the
        // requester device.
        val identity = identityManager.getOrCreate()
        val localRequestId = UUID.randomUUID().toString()
        val encodedPayload = json.encodeToString(payload)
        // The same timestamp becomes createdAt on both the placeholder and the server-ID row, so
        // replacing the row keeps the original creation time.
        val now = System.currentTimeMillis()
        // Local placeholder, replaced by the server-issued request once the RPC returns.
        requests.upsert(PairingRequestEntity(localRequestId, encodedPayload, contactId = null, status = "Pending", createdAt = now, direction = PairingDirection.Outgoing.name, remoteUserId = payload.remoteUserId, remoteDeviceId = payload.deviceId))
        val result = safeRemote("PAIRING_CREATE_FAILED") {
            // Only the target user and this device's ID go to the server; the full payload stays
            // in local storage.
            val rpcParams = buildJsonObject {
                put("target_user_id", payload.remoteUserId)
                put("requester_device_id", identity.deviceId)
            }
            val response = client.rpcDataCompat(
                primary = "create_pairing_request_v2",
                legacy = "create_pairing_request",
                params = rpcParams,
            )
            // Success needs the success flag set and a request ID, with requestId preferred over
            // id; for example success true, requestId null, id "r7" yields "r7", while success
            // false yields PAIRING_RESPONSE_INVALID with the server's message when it has one.
            when (val parsed = SupabaseResponseDecoder.rpcContract(response, "rpc.create_pairing_request")) {
                is SupabaseDecoded.Value -> RemoteResult.Success(
                    (parsed.value.requestId ?: parsed.value.id)?.takeIf { parsed.value.success }
                        ?: return@safeRemote RemoteResult.Failure(
                            code = "PAIRING_RESPONSE_INVALID",
                            message = parsed.value.message ?: "Pairing RPC returned no request ID",
                            retryable = false,
                        ),
                )
                is SupabaseDecoded.Failure -> parsed.toRemoteFailure("PAIRING_CREATE")
            }
        }
        // The placeholder is removed whatever the outcome, so a failed create leaves no local row
        // behind, and a successful one is re-added under the server's ID.
        requests.get(localRequestId)?.let { requests.delete(it) }
        // lastRemoteSyncAt is set only here, marking the row as known to the server; the
        // placeholder row never carried it.
        if (result is RemoteResult.Success) {
            requests.upsert(
                PairingRequestEntity(
                    id = result.value,
                    payload = encodedPayload,
                    contactId = null,
                    status = "Pending",
                    createdAt = now,
                    direction = PairingDirection.Outgoing.name,
                    remoteUserId = payload.remoteUserId,
                    remoteDeviceId = payload.deviceId,
                    lastRemoteSyncAt = System.currentTimeMillis(),
                )
            )
        }
        return result
    }

    /**
     * Accepts a request already stored locally, using its stored payload for the new contact's
     * identity and key data.
     */
    override suspend fun accept(requestId: String): RemoteResult<PairingAcceptance> {
        val pending = requests.get(requestId) ?: return RemoteResult.Failure(code = "PAIRING_NOT_FOUND", message = "Pairing request is unavailable", retryable = false)
        // Both the missing-row and unparsable-payload checks fail without any network call and are
        // not retryable.
        val payload = runCatching { codec.parse(pending.payload) }.getOrNull() ?: return RemoteResult.Failure(code = "PAIRING_PAYLOAD_INVALID", message = "Pairing identity data is invalid", retryable = false)
        return safeRemote("PAIRING_ACCEPT_FAILED") {
            val response = client.rpcDataCompat(
                primary = "accept_pairing_request_v2",
                legacy = "accept_pairing_request",
                params = buildJsonObject { put("request_id", requestId) },
            )
            val accepted = when (val parsed = SupabaseResponseDecoder.rpcContract(response, "rpc.accept_pairing_request")) {
                is SupabaseDecoded.Value -> parsed.value
                is SupabaseDecoded.Failure -> return@safeRemote parsed.toRemoteFailure("PAIRING_ACCEPT")
            }
            val conversationId = accepted.conversationId
            // The conversation ID names the local channel, so a response lacking it, or one whose
            // success flag is false, ends the call before any local write.
            if (conversationId == null || !accepted.success) {
                return@safeRemote RemoteResult.Failure(
                    code = "PAIRING_RESPONSE_INVALID",
                    message = accepted.message ?: "Pairing acceptance returned no conversation",
                    retryable = false,
                )
            }
            val now = System.currentTimeMillis()
            // The contact is saved as Trusted from the payload's identity and key fields, with the
            // current time used for both timestamp arguments.
            contacts.upsert(ContactEntity(payload.remoteUserId, payload.deviceId, payload.callsign, payload.displayName, payload.publicEncryptionKey, payload.keyFingerprint, "Trusted", now, payload.remoteUserId, payload.keyAlgorithm, payload.keyVersion, now))
            // The channel and its remote conversation share the server's conversation ID.
            // ownerId becomes an empty string when no remote user is signed in.
            channels.upsert(ChannelEntity(conversationId, payload.displayName, true, 0, "Direct", ownerId = auth.remoteUserId().orEmpty(), createdAt = now, remoteConversationId = conversationId, remoteContactId = payload.remoteUserId, lastRemoteSyncAt = now))
            // The remote user is recorded as the single other member of the new conversation.
            members.upsertAll(listOf(ChannelMemberEntity(conversationId, payload.remoteUserId, now, payload.remoteUserId)))
            // The request row keeps its ID, payload, creation time and direction, takes the remote
            // user ID as contactId and Trusted as status, clears the ninth field, and takes the
            // current time as its last argument.
            requests.upsert(pending.copy(pending.id, pending.payload, payload.remoteUserId, "Trusted", pending.createdAt, pending.direction, pending.remoteUserId, pending.remoteDeviceId, null, now))
            RemoteResult.Success(PairingAcceptance(payload.remoteUserId, conversationId))
        }
    }

    /**
     * Rejects or blocks a stored request; block decides both the local status and whether a remote
     * contacts row is written.
     */
    override suspend fun reject(requestId: String, block: Boolean): RemoteResult<Unit> {
        val pending = requests.get(requestId) ?: return RemoteResult.Failure(code = "PAIRING_NOT_FOUND", message = "Pairing request is unavailable", retryable = false)
        return safeRemote("PAIRING_REJECT_FAILED") {
            val response = client.rpcDataCompat(
                primary = "reject_pairing_request_v2",
                legacy = "reject_pairing_request",
                params = buildJsonObject { put("request_id", requestId) },
            )
            val rejected = when (val parsed = SupabaseResponseDecoder.rpcContract(response, "rpc.reject_pairing_request", true)) {
                is SupabaseDecoded.Value -> parsed.value
                is SupabaseDecoded.Failure -> return@safeRemote parsed.toRemoteFailure("PAIRING_REJECT")
            }
            if (!rejected.success) {
                return@safeRemote RemoteResult.Failure("PAIRING_REJECT_FAILED", rejected.message ?: "Pairing request was not rejected", false)
            }
            // The local status changes only after the server confirmed the rejection, so a failed
            // RPC leaves the row as it was.
            val nextStatus = if (block) "Blocked" else "Revoked"
            requests.upsert(pending.copy(pending.id, pending.payload, pending.contactId, nextStatus, pending.createdAt, pending.direction, pending.remoteUserId, pending.remoteDeviceId, null, System.currentTimeMillis()))
            // The remote block is written only when the request knows its counterpart; the owner
            // becomes an empty string if no remote user is signed in, and the timestamp is sent as
            // ISO-8601 text from Instant.
            if (block && pending.remoteUserId != null) {
                client.from("contacts").upsert(ContactRow(auth.remoteUserId().orEmpty(), pending.remoteUserId, "blocked", java.time.Instant.now().toString()))
            }
            RemoteResult.Success(Unit)
        }
    }

    /**
     * Rebuilds the local request list for currentUserId from the server; a failed fetch or decode
     * of either list returns before any local write.
     */
    override suspend fun syncRequests(currentUserId: String): RemoteResult<Unit> = safeRemote("PAIRING_SYNC_FAILED") {
        // Sync is skipped with a retryable failure until auth reports it is ready for this user.
        if (!auth.readyForRemoteWork(currentUserId)) {
            return@safeRemote RemoteResult.Failure("AUTH_REQUIRED", "Pairing sync is paused until authentication is ready", retryable = true)
        }
        // Incoming requests are those targeting the current user, and the outgoing query below
        // selects those the user sent.
        val incomingRaw = client.from("pairing_requests").select { filter { eq("target_user_id", currentUserId) } }.data
        val outgoingRaw = client.from("pairing_requests").select { filter { eq("requester_user_id", currentUserId) } }.data

        val incomingType = "List<${PairingRequestRow::class.simpleName}>"
        val incomingElement = SupabaseResponseDecoder.normalized(incomingRaw, "pairing_requests.fetch_incoming")
        // A JSON array is used as is, a lone object is wrapped into a one-element array, JsonNull
        // or null become an empty list, and any other shape leads to a decode failure.
        val incomingArray = when (incomingElement) {
            is JsonArray -> incomingElement
            is JsonObject -> JsonArray(listOf(incomingElement))
            JsonNull, null -> JsonArray(emptyList())
            else -> null
        }
        // Both branches log the inspection metadata, so success and failure of the fetch are both
        // recorded; an exception from any element fails the whole list.
        val incoming: SupabaseDecoded<List<PairingRequestRow>> = if (incomingArray == null) {
            val meta = SupabaseResponseDecoder.inspect(incomingRaw, "pairing_requests.fetch_incoming", incomingType)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Failure(meta, false)
        } else {
            try {
                val decodedRows = incomingArray.map { SupabaseResponseDecoder.json.decodeFromJsonElement(PairingRequestRow.serializer(), it) }
                val meta = SupabaseResponseDecoder.inspect(incomingRaw, "pairing_requests.fetch_incoming", incomingType)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Value(decodedRows, meta)
            } catch (e: Throwable) {
                val meta = SupabaseResponseDecoder.inspect(incomingRaw, "pairing_requests.fetch_incoming", incomingType, e)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            }
        }
        val incomingRows = when (incoming) {
            is SupabaseDecoded.Value -> incoming.value
            is SupabaseDecoded.Failure -> return@safeRemote incoming.toRemoteFailure("PAIRING_SYNC")
        }

        val outgoingType = "List<${PairingRequestRow::class.simpleName}>"
        val outgoingElement = SupabaseResponseDecoder.normalized(outgoingRaw, "pairing_requests.fetch_outgoing")
        // Same normalisation as the incoming list, so outgoing rows get the same single-object and
        // null handling.
        val outgoingArray = when (outgoingElement) {
            is JsonArray -> outgoingElement
            is JsonObject -> JsonArray(listOf(outgoingElement))
            JsonNull, null -> JsonArray(emptyList())
            else -> null
        }
        val outgoing: SupabaseDecoded<List<PairingRequestRow>> = if (outgoingArray == null) {
            val meta = SupabaseResponseDecoder.inspect(outgoingRaw, "pairing_requests.fetch_outgoing", outgoingType)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Failure(meta, false)
        } else {
            try {
                val decodedRows = outgoingArray.map { SupabaseResponseDecoder.json.decodeFromJsonElement(PairingRequestRow.serializer(), it) }
                val meta = SupabaseResponseDecoder.inspect(outgoingRaw, "pairing_requests.fetch_outgoing", outgoingType)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Value(decodedRows, meta)
            } catch (e: Throwable) {
                val meta = SupabaseResponseDecoder.inspect(outgoingRaw, "pairing_requests.fetch_outgoing", outgoingType, e)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            }
        }
        val outgoingRows = when (outgoing) {
            is SupabaseDecoded.Value -> outgoing.value
            is SupabaseDecoded.Failure -> return@safeRemote outgoing.toRemoteFailure("PAIRING_SYNC")
        }

        // distinctBy keeps the first row per ID, so a request present in both lists, such as one
        // where requester and target match, is processed once.
        val rows = (incomingRows + outgoingRows).distinctBy { it.id }
        val merged = rows.mapNotNull { row ->
            val direction = if (row.targetUserId == currentUserId) PairingDirection.Incoming else PairingDirection.Outgoing
            val remoteUserId = if (direction == PairingDirection.Incoming) row.requesterUserId else row.targetUserId
            // One profiles query runs per merged row, so sync cost grows with the number of
            // requests.
            val profileRaw = client.from("profiles").select { filter { eq("id", remoteUserId) } }.data
            val profileType = ProfileRow::class.simpleName ?: ""
            val profileElement = SupabaseResponseDecoder.single(SupabaseResponseDecoder.normalized(profileRaw, "pairing.profile"))
            val profileDecoded: SupabaseDecoded<ProfileRow> = if (profileElement != null && profileElement !is JsonNull) {
                try {
                    val decodedProfile = SupabaseResponseDecoder.json.decodeFromJsonElement(ProfileRow.serializer(), profileElement)
                    val meta = SupabaseResponseDecoder.inspect(profileRaw, "pairing.profile", profileType)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Value(decodedProfile, meta)
                } catch (e: Throwable) {
                    val meta = SupabaseResponseDecoder.inspect(profileRaw, "pairing.profile", profileType, e)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Failure(meta, false)
                }
            } else {
                val meta = SupabaseResponseDecoder.inspect(profileRaw, "pairing.profile", profileType)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, meta.rowCount == 0)
            }
            // Rows whose counterpart profile cannot be read are skipped.
            val profile = when (profileDecoded) {
                is SupabaseDecoded.Value -> profileDecoded.value
                is SupabaseDecoded.Failure -> null
            } ?: return@mapNotNull null
            // The local row supplies contactId, which the server rows do not carry, so a link made
            // by accept survives a later sync.
            val local = requests.get(row.id)
            // A stored payload is reused only if it parses and names the same counterpart, which
            // avoids device queries; otherwise the payload is rebuilt from server data.
            val reusable = local?.payload?.let { runCatching { codec.parse(it) }.getOrNull() }
                ?.takeIf { it.remoteUserId == remoteUserId }
            // Rows for which no payload can be found or built are dropped from the merge rather
            // than failing the whole sync.
            val payload = reusable ?: loadRemotePayload(row, direction, remoteUserId, profile) ?: return@mapNotNull null
            PairingRequestEntity(
                id = row.id,
                payload = json.encodeToString(payload),
                contactId = local?.contactId,
                status = mapRemotePairingStatus(row.status).name,
                createdAt = parseTime(row.createdAt),
                direction = direction.name,
                remoteUserId = remoteUserId,
                remoteDeviceId = payload.deviceId,
                null,
                lastRemoteSyncAt = System.currentTimeMillis(),
            )
        }
        // The local cleanup below runs only after both fetches decoded and all kept rows are
        // written, since every earlier failure returns before this point.
        requests.upsertAll(merged)
        requests.deleteFailedLocalPending()
        RemoteResult.Success(Unit)
    }

    /**
     * Builds a payload from server data for a counterpart, returning null when devices cannot be
     * read or none is confirmed as trusted.
     */
    private suspend fun loadRemotePayload(
        row: PairingRequestRow,
        direction: PairingDirection,
        remoteUserId: String,
        profile: ProfileRow,
    ): InRangePairingPayloadV2? {
        // An incoming request names the exact requester device, so only that device is read; an
        // outgoing one reads all devices of the target user and picks among them.
        val devicesRaw = if (direction == PairingDirection.Incoming) {
            client.from("devices").select { filter { eq("id", row.requesterDeviceId) } }.data
        } else {
            client.from("devices").select { filter { eq("user_id", remoteUserId) } }.data
        }
        val devicesType = "List<${DeviceReadRow::class.simpleName}>"
        val devicesElement = SupabaseResponseDecoder.normalized(devicesRaw, "pairing.remote_devices")
        val devicesArray = when (devicesElement) {
            is JsonArray -> devicesElement
            is JsonObject -> JsonArray(listOf(devicesElement))
            JsonNull, null -> JsonArray(emptyList())
            else -> null
        }
        val decodedDevices: SupabaseDecoded<List<DeviceReadRow>> = if (devicesArray == null) {
            val meta = SupabaseResponseDecoder.inspect(devicesRaw, "pairing.remote_devices", devicesType)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Failure(meta, false)
        } else {
            try {
                val decodedRows = devicesArray.map { SupabaseResponseDecoder.json.decodeFromJsonElement(DeviceReadRow.serializer(), it) }
                val meta = SupabaseResponseDecoder.inspect(devicesRaw, "pairing.remote_devices", devicesType)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Value(decodedRows, meta)
            } catch (e: Throwable) {
                val meta = SupabaseResponseDecoder.inspect(devicesRaw, "pairing.remote_devices", devicesType, e)
                SupabaseResponseLogger.log(meta)
                SupabaseDecoded.Failure(meta, false)
            }
        }
        val devices = when (decodedDevices) {
            is SupabaseDecoded.Value -> decodedDevices.value
            is SupabaseDecoded.Failure -> return null
        }
        // For incoming rows every candidate is checked against the request's device ID, for
        // outgoing rows against the candidate's own ID, and a null ID skips the candidate; the
        // sequence is lazy, so confirmed stops being called once a trusted result is found, and
        // the first confirmed device whose trustStatus equals "trusted" in any letter case wins.
        val device = devices.asSequence()
            .mapNotNull { candidate ->
                val deviceId = (if (direction == PairingDirection.Incoming) row.requesterDeviceId else candidate.id) ?: return@mapNotNull null
                when (val confirmed = confirmed(candidate, deviceId, remoteUserId)) {
                    is RemoteResult.Success -> confirmed.value
                    is RemoteResult.Failure -> null
                }
            }
            .firstOrNull { it.trustStatus.equals("trusted", ignoreCase = true) }
            ?: return null
        // expiresAt is Long.MAX_VALUE so a rebuilt payload never expires, and the nonce is built
        // from the request ID, giving each request a stable nonce across syncs.
        return InRangePairingPayloadV2(
            remoteUserId = remoteUserId,
            deviceId = device.id,
            callsign = profile.callsign,
            displayName = profile.displayName,
            publicEncryptionKey = device.publicKey,
            keyFingerprint = device.keyFingerprint,
            keyAlgorithm = device.keyAlgorithm,
            keyVersion = device.keyVersion,
            issuedAt = parseTime(row.createdAt),
            expiresAt = Long.MAX_VALUE,
            pairingNonce = "remote-request-${row.id}",
        )
    }

    /**
     * Text that Instant.parse rejects falls back to the current time, so a bad server timestamp
     * shows up as the sync time instead of failing the row.
     */
    private fun parseTime(value: String): Long =
        try { Instant.parse(value).toEpochMilli() } catch (_: Throwable) { System.currentTimeMillis() }
}
