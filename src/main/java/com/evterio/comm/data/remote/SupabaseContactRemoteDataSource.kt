/*
 * Mirrors the signed-in user's hub contacts from Supabase into the local Room cache and pushes
 * per-contact edits back as RPC calls. syncContacts fetches contact rows, the owner's per-device
 * trust overrides and, for most contacts, their visible devices. It builds contact and device
 * entities from these and writes them, with direct-channel renames, in one database transaction.
 * The nickname, flags, removal and trust methods each call one RPC and decode its contract
 * response, and they change the cached contact only when the server reports success. Every public
 * method runs inside safeRemote under its own operation tag.
 */
package com.evterio.comm.data.remote

import androidx.room.withTransaction
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.TrustedDeviceDao
import com.evterio.comm.data.local.database.InRangeDatabase
import com.evterio.comm.data.local.entity.ContactEntity
import com.evterio.comm.data.local.entity.TrustedDeviceEntity
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.repository.ContactRemoteDataSource
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import java.time.Instant
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

/**
 * Holds the three DAOs plus the database itself, which syncContacts needs so that contacts,
 * channel titles and devices commit together.
 */
@Singleton
class SupabaseContactRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val contacts: ContactDao,
    private val channels: ChannelDao,
    private val devices: TrustedDeviceDao,
    private val database: InRangeDatabase
) : ContactRemoteDataSource {

    /**
     * The auth gate comes first, so an unready session returns AUTH_REQUIRED before any network
     * call is made.
     */
    override suspend fun syncContacts(currentUserId: String): RemoteResult<Unit> = safeRemote("CONTACT_SYNC") {
        if (!auth.readyForRemoteWork(currentUserId)) return@safeRemote RemoteResult.Failure("AUTH_REQUIRED", "Contact sync is paused until authentication is ready", true)
        // The v3 RPC is named with a v2 legacy name; a decode failure here aborts the whole sync,
        // while later per-contact failures only degrade.
        val hubContacts = when (val decoded = decodeRows<HubContactRow>(
            client.rpcDataCompat(
                "list_hub_contacts_v3",
                legacy = "list_hub_contacts_v2"
            ),
            "rpc.list_hub_contacts_v3"
        )) {
            is SupabaseDecoded.Value -> decoded.value
            is SupabaseDecoded.Failure -> return@safeRemote decoded.toRemoteFailure("CONTACT_SYNC")
        }

        // A decode failure here becomes an empty map, so devices then keep the server-reported
        // status; with duplicate deviceIds, associateBy keeps the last row.
        val deviceTrusts = client.from("contact_device_trust").select {
            filter { eq("owner_user_id", currentUserId) }
        }.data
            .let { decodeRows<ContactDeviceTrustRow>(it, "contact_device_trust.fetch") }
            .let { if (it is SupabaseDecoded.Value) it.value else emptyList() }
            .associateBy { it.deviceId }

        // One timestamp is shared by every row written in this pass, so all entities from one sync
        // carry the same lastRemoteSyncAt.
        val now = System.currentTimeMillis()
        val contactEntities = mutableListOf<ContactEntity>()
        val deviceEntities = mutableListOf<TrustedDeviceEntity>()

        hubContacts.forEach { contact ->
            // Explicit blocked/revoked states win over the comms trust flag
            val status = when {
                // Example: commsTrusted null with "Trusted" maps to Trusted; commsTrusted true
                // with "BLOCKED" gives Blocked; commsTrusted false with "trusted" gives
                // Unverified.
                contact.commsTrusted == null -> mapStatus(contact.trustStatus)
                contact.trustStatus.equals("blocked", true) -> TrustStatus.Blocked
                contact.trustStatus.equals("revoked", true) -> TrustStatus.Revoked
                contact.commsTrusted == true -> TrustStatus.Trusted
                else -> TrustStatus.Unverified
            }
            // A non-trusted contact that is comms-available skips the device RPC, and contactEntry
            // keeps any key material already cached for it.
            if (status != TrustStatus.Trusted && contact.commsAvailable == true) {
                val existing = contacts.getByRemoteId(contact.contactUserId)
                contactEntities += contactEntry(existing, contact, status, now)
                return@forEach
            }
            // This is one RPC per remaining contact; a failed call or decode yields no devices,
            // and confirmed drops any device that does not return Success.
            val visible = SupabaseResponseDecoder.deviceRows(
                client.rpcDataCompat(
                    "list_visible_devices_v4",
                    legacy = "list_visible_devices_v2",
                    params = buildJsonObject { put("p_user_id", contact.contactUserId) }
                ),
                "rpc.list_visible_devices_v4"
            ).let { if (it is SupabaseDecoded.Value) it.value else emptyList() }
                .mapNotNull { device ->
                    confirmed(device, device.id ?: "", contact.contactUserId)
                        .let { if (it is RemoteResult.Success) it.value else null }
                }
            // The first trusted device wins, otherwise the first listed; for [unverified A,
            // trusted B] B is chosen.
            val device = visible.firstOrNull { it.trustStatus.equals("trusted", true) } ?: visible.firstOrNull()
            // Without a device, the fallback entry keeps the existing deviceId and keys, or leaves
            // them empty for a new contact.
            if (device == null) {
                val existing = contacts.getByRemoteId(contact.contactUserId)
                contactEntities += contactEntry(existing, contact, status, now)
                return@forEach
            }
            // This full entity replaces the cached row, and createdAt is re-parsed from the server
            // rather than copied from the existing row.
            contactEntities += ContactEntity(
                id = contact.contactUserId,
                deviceId = device.id,
                callsign = contact.callsign,
                displayName = profileName(contact),
                publicIdentityKey = device.publicKey,
                keyFingerprint = device.keyFingerprint,
                trustStatus = status.name,
                createdAt = parseTime(contact.createdAt),
                remoteUserId = contact.contactUserId,
                keyAlgorithm = device.keyAlgorithm.ifBlank { "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM" },
                keyVersion = device.keyVersion,
                lastRemoteSyncAt = now,
                isFavorite = contact.isFavorite,
                isIce = contact.isIce,
                privateNickname = contact.nickname?.trim().orEmpty(),
                anonId = contact.inRangeId?.trim().orEmpty()
            )
            // Every confirmed device is stored, not only the one chosen for the contact; an owner
            // trust row overrides the device's own status.
            visible.forEach { confirmedDevice ->
                val explicit = deviceTrusts[confirmedDevice.id]?.status
                deviceEntities += TrustedDeviceEntity(
                    id = confirmedDevice.id,
                    ownerId = confirmedDevice.userId,
                    name = confirmedDevice.deviceName,
                    publicKey = confirmedDevice.publicKey,
                    trustStatus = explicit?.let(::mapStatus)?.name ?: mapStatus(confirmedDevice.trustStatus).name,
                    createdAt = now,
                    keyFingerprint = confirmedDevice.keyFingerprint,
                    keyVersion = confirmedDevice.keyVersion,
                    lastSeenAt = now
                )
            }
        }
        // Contacts absent from the hub list are neither deleted nor touched here; distinctBy keeps
        // the first entity for a device id seen under several contacts.
        database.withTransaction {
            contacts.upsertAll(contactEntities)
            // Each direct channel title is recomputed from the entity just built, so a nickname
            // change shows up in channel titles in the same commit.
            contactEntities.forEach { channels.renameDirectForContact(it.id, cachedDirectTitle(it)) }
            devices.upsertAll(deviceEntities.distinctBy { it.id })
        }
        RemoteResult.Success(Unit)
    }

    override suspend fun setContactNickname(remoteUserId: String, nickname: String?): RemoteResult<Unit> =
        safeRemote("CONTACT_NICKNAME") {
            // Null becomes an empty string, and the 80-character limit is checked after trimming,
            // so padding does not count toward it.
            val value = nickname.orEmpty().trim()
            if (value.length > 80) {
                return@safeRemote RemoteResult.Failure("NICKNAME_TOO_LONG", "Contact name must be 80 characters or fewer", false)
            }
            val raw = client.rpcDataCompat(
                "set_hub_contact_nickname_v1",
                params = buildJsonObject {
                    put("p_contact_user_id", remoteUserId)
                    put("p_nickname", value)
                }
            )
            // A decode failure and a success=false reply are reported under different codes, so
            // callers can tell a malformed reply from a refusal.
            val response = when (val decoded = SupabaseResponseDecoder.rpcContract(raw, "rpc.set_hub_contact_nickname_v1")) {
                is SupabaseDecoded.Failure -> return@safeRemote decoded.toRemoteFailure("CONTACT_NICKNAME")
                is SupabaseDecoded.Value -> decoded.value
            }
            // The cache is not touched here; a new nickname reaches the local row on the next
            // syncContacts.
            if (!response.success) return@safeRemote RemoteResult.Failure(
                "CONTACT_NICKNAME_REJECTED",
                response.message ?: "Contact name could not be updated",
                false
            )
            RemoteResult.Success(Unit)
        }

    override suspend fun setContactFlags(
        remoteUserId: String,
        favorite: Boolean?,
        ice: Boolean?
    ): RemoteResult<Unit> = safeRemote("CONTACT_FLAGS") {
        val raw = client.rpcDataCompat(
            "set_hub_contact_flags_v1",
            params = buildJsonObject {
                put("p_contact_user_id", remoteUserId)
                // A null flag is sent as explicit JSON null, and locally it leaves the cached
                // value unchanged.
                if (favorite == null) put("p_is_favorite", JsonNull) else put("p_is_favorite", favorite)
                if (ice == null) put("p_is_ice", JsonNull) else put("p_is_ice", ice)
            }
        )
        val response = when (val decoded = SupabaseResponseDecoder.rpcContract(raw, "rpc.set_hub_contact_flags_v1")) {
            is SupabaseDecoded.Failure -> return@safeRemote decoded.toRemoteFailure("CONTACT_FLAGS")
            is SupabaseDecoded.Value -> decoded.value
        }
        if (!response.success) return@safeRemote RemoteResult.Failure(
            "CONTACT_FLAGS_REJECTED",
            response.message ?: "Contact flags could not be updated",
            false
        )
        // Only an already cached contact is patched; an uncached one stays absent until the next
        // sync.
        contacts.getByRemoteId(remoteUserId)?.let { contact ->
            contacts.upsert(contact.copy(
                isFavorite = favorite ?: contact.isFavorite,
                isIce = ice ?: contact.isIce,
                lastRemoteSyncAt = System.currentTimeMillis()
            ))
        }
        RemoteResult.Success(Unit)
    }

    override suspend fun removeContact(remoteUserId: String): RemoteResult<Unit> =
        safeRemote("CONTACT_REMOVE") {
            val raw = client.rpcDataCompat(
                "remove_hub_contact_v1",
                params = buildJsonObject { put("p_contact_user_id", remoteUserId) }
            )
            val response = when (val decoded = SupabaseResponseDecoder.rpcContract(raw, "rpc.remove_hub_contact_v1")) {
                is SupabaseDecoded.Failure -> return@safeRemote decoded.toRemoteFailure("CONTACT_REMOVE")
                is SupabaseDecoded.Value -> decoded.value
            }
            if (!response.success) return@safeRemote RemoteResult.Failure(
                "CONTACT_REMOVE_REJECTED",
                response.message ?: "Contact could not be removed",
                false
            )
            // The local row is deleted only after the server accepts the removal, and a missing
            // row is ignored.
            contacts.getByRemoteId(remoteUserId)?.let { contacts.delete(it) }
            RemoteResult.Success(Unit)
        }

    /**
     * The status goes out lowercased, for example Revoked as "revoked", and this call carries a
     * legacy RPC name.
     */
    override suspend fun setContactTrust(remoteUserId: String, status: TrustStatus): RemoteResult<Unit> = safeRemote("CONTACT_TRUST") {
        val raw = client.rpcDataCompat(
            "set_hub_contact_trust_v1",
            legacy = "set_contact_trust",
            params = buildJsonObject {
                put("p_contact_user_id", remoteUserId)
                put("p_status", status.name.lowercase())
            }
        )
        val response = when (val decoded = SupabaseResponseDecoder.rpcContract(raw, "rpc.set_hub_contact_trust_v1")) {
            is SupabaseDecoded.Failure -> return@safeRemote decoded.toRemoteFailure("CONTACT_TRUST")
            is SupabaseDecoded.Value -> decoded.value
        }
        if (!response.success) return@safeRemote RemoteResult.Failure("CONTACT_TRUST_REJECTED", response.message ?: "Contact settings could not be updated", false)
        // Only the contact's trustStatus changes here; its TrustedDeviceEntity rows keep their own
        // statuses until the next sync.
        contacts.getByRemoteId(remoteUserId)?.let { contacts.upsert(it.copy(trustStatus = status.name, lastRemoteSyncAt = System.currentTimeMillis())) }
        RemoteResult.Success(Unit)
    }

    // A single object is read as a one-row list and null as an empty list
    private inline fun <reified T> decodeRows(raw: String, context: String): SupabaseDecoded<List<T>> {
        val decoder = SupabaseResponseDecoder
        val expected = "List<${T::class.simpleName}>"
        // Any other JSON element, such as a bare string or number, counts as a shape mismatch and
        // fails.
        val array = when (val element = decoder.normalized(raw, context)) {
            is JsonArray -> element
            is JsonObject -> JsonArray(listOf(element))
            JsonNull, null -> JsonArray(emptyList())
            else -> null
        }
        // A shape failure is logged with the expected type label, for example
        // "List<HubContactRow>".
        if (array == null) {
            val meta = decoder.inspect(raw, context, expected)
            SupabaseResponseLogger.log(meta)
            return SupabaseDecoded.Failure(meta, false)
        }
        // Decoding is all-or-nothing: one bad row fails the whole list, and the exception goes
        // into the logged metadata.
        return try {
            val rows = array.map { decoder.json.decodeFromJsonElement<T>(it) }
            val meta = decoder.inspect(raw, context, expected)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Value(rows, meta)
        } catch (e: Throwable) {
            val meta = decoder.inspect(raw, context, expected, e)
            SupabaseResponseLogger.log(meta)
            SupabaseDecoded.Failure(meta, false)
        }
    }

    /**
     * When the contact is cached, only profile fields are refreshed and deviceId, keys,
     * keyAlgorithm and createdAt are kept. A new contact gets empty key fields.
     */
    private fun contactEntry(existing: ContactEntity?, contact: HubContactRow, status: TrustStatus, now: Long) = existing?.copy(
        callsign = contact.callsign,
        displayName = profileName(contact),
        trustStatus = status.name,
        remoteUserId = contact.contactUserId,
        lastRemoteSyncAt = now,
        isFavorite = contact.isFavorite,
        isIce = contact.isIce,
        privateNickname = contact.nickname?.trim().orEmpty(),
        anonId = contact.inRangeId?.trim().orEmpty()
    ) ?: ContactEntity(
        id = contact.contactUserId,
        deviceId = "",
        callsign = contact.callsign,
        displayName = profileName(contact),
        publicIdentityKey = "",
        keyFingerprint = "",
        trustStatus = status.name,
        createdAt = parseTime(contact.createdAt),
        remoteUserId = contact.contactUserId,
        lastRemoteSyncAt = now,
        isFavorite = contact.isFavorite,
        isIce = contact.isIce,
        privateNickname = contact.nickname?.trim().orEmpty(),
        anonId = contact.inRangeId?.trim().orEmpty()
    )

    /**
     * The display name is used unless it is blank or the placeholder "AnonIncog User"; then comes
     * the callsign, then a short id. Example: blank name with callsign "K1" gives "K1".
     */
    private fun profileName(relation: HubContactRow): String = relation.displayName.trim()
        .takeUnless { it.isBlank() || it.equals("AnonIncog User", ignoreCase = true) }
        ?: relation.callsign.trim().takeIf(String::isNotBlank)
        ?: ContactIdentity.shortId(relation.inRangeId ?: relation.contactUserId)

    /**
     * The title prefers the private nickname, then display name, then callsign, then a short id
     * built from anonId or, when that is blank, the remote or local id.
     */
    private fun cachedDirectTitle(contact: ContactEntity): String = contact.privateNickname.trim()
        .ifBlank { contact.displayName.trim() }
        .ifBlank { contact.callsign.trim() }
        .ifBlank { ContactIdentity.shortId(contact.anonId.ifBlank { contact.remoteUserId ?: contact.id }) }

    /**
     * Locale.ROOT keeps lowercasing independent of the device locale, such as the Turkish dotted
     * and dotless i. Unknown strings map to Unverified.
     */
    private fun mapStatus(status: String): TrustStatus = when (status.lowercase(Locale.ROOT)) {
        "trusted" -> TrustStatus.Trusted
        "blocked" -> TrustStatus.Blocked
        "revoked" -> TrustStatus.Revoked
        else -> TrustStatus.Unverified
    }

    /**
     * A null or unparsable timestamp falls back to the current time instead of failing the sync.
     */
    private fun parseTime(value: String?): Long = runCatching {
        value?.let { Instant.parse(it).toEpochMilli() } ?: System.currentTimeMillis()
    }.getOrElse { System.currentTimeMillis() }
}
