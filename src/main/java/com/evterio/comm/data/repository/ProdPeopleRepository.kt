/*
 * Connects the local contact, channel and pairing-request DAOs with the remote pairing, contact
 * and identity sources. Reads are DAO flows mapped to domain models. Writes for a contact with a
 * remoteUserId go to the server first, and writes for a contact without one stay local. The
 * signed-in user's remoteUserId is read from auth.authState on each call and drives follow-up
 * syncs of requests and contacts. Renames are written locally first and restored if the server
 * rejects them, while trust and flag changes wait for the server and then resync.
 */
package com.evterio.comm.data.repository

import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.pairing.PairingPayloadCodec
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.PairingRequestDao
import com.evterio.comm.data.local.entity.ContactEntity
import com.evterio.comm.data.local.entity.PairingRequestEntity
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.PairingPayloadValidation
import com.evterio.comm.domain.model.PairingRequest
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.model.pairingDirectionOf
import com.evterio.comm.domain.model.trustStatusOf
import com.evterio.comm.domain.repository.AuthRemoteDataSource
import com.evterio.comm.domain.repository.ContactRemoteDataSource
import com.evterio.comm.domain.repository.IdentityPairingRemoteDataSource
import com.evterio.comm.domain.repository.PairingRemoteDataSource
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.domain.repository.PublicPerson
import com.evterio.comm.domain.repository.RemoteResult

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ProdPeopleRepository @Inject constructor(
    private val contactsDao: ContactDao,
    private val channelsDao: ChannelDao,
    private val requestsDao: PairingRequestDao,
    private val pairing: PairingRemoteDataSource,
    private val contactsRemote: ContactRemoteDataSource,
    private val auth: AuthRemoteDataSource,
    private val codec: PairingPayloadCodec,
    private val identityPairing: IdentityPairingRemoteDataSource,
) : PeopleRepository {
    /**
     * Each DAO emission re-maps every entity through domain(). Filtering, such as the trusted-only
     * list, is done by the DAO query, not here.
     */
    override fun contacts(): Flow<List<InRangeContact>> = contactsDao.observeAll().map { it.map { entity -> entity.domain() } }
    override fun contact(id: String): Flow<InRangeContact?> = contactsDao.observe(id).map { it?.domain() }
    override fun trustedContacts(): Flow<List<InRangeContact>> = contactsDao.observeTrusted().map { it.map { entity -> entity.domain() } }
    override fun requests(): Flow<List<PairingRequest>> = requestsDao.observeAll().map { it.map { entity -> entity.domain() } }
    /**
     * Adapts sendPairing to kotlin Result. Every failure, including legacy and invalid payloads,
     * becomes an IllegalArgumentException holding only the message, so the failure code is lost.
     */
    override suspend fun importPairingPayload_gIAlu_s(payload: String): Result<String> = when (val sent = sendPairing(payload)) {
        is RemoteResult.Success -> Result.success(sent.value)
        is RemoteResult.Failure -> Result.failure(IllegalArgumentException(sent.message))
    }
    override suspend fun sendPairing(payload: String): RemoteResult<String> {
        // This is null when no user is signed in, and it is passed to the codec unchanged.
        val remoteUserId = auth.authState.value.remoteUserId
        return when (val validation = codec.validate(payload, remoteUserId)) {
            // Legacy local-only payloads are rejected as non-retryable without any remote call.
            PairingPayloadValidation.LegacyLocalOnly -> RemoteResult.Failure("QR_LEGACY_LOCAL", "This is an older local-only QR. Ask the person to update and generate a new QR.", false)
            is PairingPayloadValidation.Invalid -> RemoteResult.Failure(validation.code, validation.message, false)
            is PairingPayloadValidation.Valid -> {
                // Only a Valid result reaches the server, and it sends the validated payload
                // object rather than the raw string.
                pairing.create(validation.payload)
            }
        }
    }
    override suspend fun findByCallsign(callsign: String): RemoteResult<PublicPerson> = identityPairing.findByCallsign(callsign)
    override suspend fun requestByCallsign(callsign: String): RemoteResult<String> = identityPairing.requestByCallsign(callsign)
    override suspend fun findByPairingCode(code: String): RemoteResult<PublicPerson> {
        // confirm = false only resolves the code to a person, without creating a request.
        return when (val redeemed = identityPairing.redeemShortCode(code, confirm = false)) {
            is RemoteResult.Success -> redeemed.value.publicPersonOrNull()
                ?.let { RemoteResult.Success(it) }
                ?: RemoteResult.Failure("PAIRING_CODE_RESPONSE_INVALID", "Pairing code did not resolve a person", retryable = false)
            is RemoteResult.Failure -> redeemed
        }
    }
    override suspend fun requestByPairingCode(code: String): RemoteResult<String> {
        // confirm = true creates a request. A null or blank id counts as unconfirmed.
        return when (val redeemed = identityPairing.redeemShortCode(code, confirm = true)) {
            is RemoteResult.Success -> redeemed.value.requestId
                ?.takeIf { it.isNotBlank() }
                ?.let { RemoteResult.Success(it) }
                ?: RemoteResult.Failure("PAIRING_REQUEST_ID_MISSING", "Pairing request was not confirmed", retryable = false)
            is RemoteResult.Failure -> redeemed
        }
    }
    /**
     * After a successful accept, requests and then contacts are synced for the signed-in user.
     * Their results are ignored, so the conversation id is returned even if a sync fails, and both
     * syncs are skipped when there is no user id.
     */
    override suspend fun acceptPairing(requestId: String): RemoteResult<String> = when (val accepted = pairing.accept(requestId)) {
        is RemoteResult.Success -> {
            val authInfo = auth.authState.value
            authInfo.remoteUserId?.let {
                pairing.syncRequests(it)
                contactsRemote.syncContacts(it)
            }
            RemoteResult.Success(accepted.value.conversationId)
        }
        is RemoteResult.Failure -> accepted
    }
    override suspend fun rejectPairing(requestId: String, block: Boolean): RemoteResult<Unit> = pairing.reject(requestId, block)
    override suspend fun sync(): RemoteResult<Unit> {
        // Missing auth is reported as retryable, unlike the validation failures above.
        val userId = auth.authState.value.remoteUserId ?: return RemoteResult.Failure("AUTH_REQUIRED", "Authenticate before syncing contacts", true)
        val requestsResult = pairing.syncRequests(userId)
        // Requests sync before contacts, and a request failure returns early without syncing
        // contacts.
        if (requestsResult is RemoteResult.Failure) return requestsResult
        return contactsRemote.syncContacts(userId)
    }
    override suspend fun updateTrust(id: String, status: TrustStatus): RemoteResult<Unit> {
        val existing = contactsDao.get(id) ?: return RemoteResult.Failure("CONTACT_MISSING", "Contact unavailable", false)
        val remoteUserId = existing.remoteUserId
        if (remoteUserId == null) {
            // Unlinked (local) contact: local-only trust change.
            contactsDao.upsert(existing.copy(trustStatus = status.name, isIce = existing.isIce && status == TrustStatus.Trusted))
            return RemoteResult.Success(Unit)
        }

        when (val trustResult = contactsRemote.setContactTrust(remoteUserId, status)) {
            is RemoteResult.Failure -> return trustResult
            is RemoteResult.Success -> {
                // The ICE flag is also cleared remotely after a move away from Trusted. The result
                // of that call is ignored, so trust stays changed even if the flag call fails.
                if (status != TrustStatus.Trusted && existing.isIce) contactsRemote.setContactFlags(remoteUserId, null, false)
            }
        }
        // Linked contacts are not written locally here; the local row changes only through this
        // sync, whose result is ignored.
        auth.authState.value.remoteUserId?.let { contactsRemote.syncContacts(it) }
        return RemoteResult.Success(Unit)
    }
    override suspend fun renameContact(id: String, nickname: String): RemoteResult<Unit> {
        val existing = contactsDao.get(id) ?: return RemoteResult.Failure("CONTACT_MISSING", "Contact unavailable", false)
        val normalized = nickname.trim()
        // The limit applies after trimming. "  Ann  " is stored as "Ann", a blank name is accepted
        // as "", and 81 characters fail before anything is written.
        if (normalized.length > 80) return RemoteResult.Failure("NICKNAME_TOO_LONG", "Contact name must be 80 characters or fewer", false)

        // Optimistic local apply — propagate immediately to the contact AND its direct channel labels.
        val optimistic = existing.copy(privateNickname = normalized, lastRemoteSyncAt = System.currentTimeMillis())
        contactsDao.upsert(optimistic)
        // The direct channel label is built from the updated contact, so it follows the new
        // nickname.
        channelsDao.renameDirectForContact(optimistic.id, ContactIdentity.primary(optimistic.domain()))

        // A contact without a remoteUserId keeps the local change and returns success.
        val remoteUserId = existing.remoteUserId ?: return RemoteResult.Success(Unit)
        return when (val result = contactsRemote.setContactNickname(remoteUserId, normalized)) {
            is RemoteResult.Success -> result
            is RemoteResult.Failure -> {
                // The rollback writes back the untouched original entity, including its old
                // lastRemoteSyncAt, and then rebuilds the channel labels from it.
                contactsDao.upsert(existing)
                channelsDao.renameDirectForContact(existing.id, ContactIdentity.primary(existing.domain()))
                result
            }
        }
    }
    override suspend fun setContactFlags(id: String, favorite: Boolean?, ice: Boolean?): RemoteResult<Unit> {
        val existing = contactsDao.get(id) ?: return RemoteResult.Failure("CONTACT_MISSING", "Contact unavailable", false)
        val remoteUserId = existing.remoteUserId ?: run {
            // A null argument keeps the stored value. For example, favorite=true with ice=null
            // changes only isFavorite.
            contactsDao.upsert(existing.copy(isFavorite = favorite ?: existing.isFavorite, isIce = ice ?: existing.isIce))
            return RemoteResult.Success(Unit)
        }
        when (val flagsResult = contactsRemote.setContactFlags(remoteUserId, favorite, ice)) {
            is RemoteResult.Failure -> return flagsResult
            is RemoteResult.Success -> {
                // The local row for a linked contact is refreshed only by this sync, and its
                // result does not affect the returned success.
                auth.authState.value.remoteUserId?.let { userId -> contactsRemote.syncContacts(userId) }
            }
        }
        return RemoteResult.Success(Unit)
    }
    /**
     * Returns nothing, so a missing contact or a failed remote removal is not reported to the
     * caller.
     */
    override suspend fun remove(id: String) {
        val existing = contactsDao.get(id) ?: return
        val remoteUserId = existing.remoteUserId ?: run { contactsDao.delete(existing); return }
        // The row is read again after the remote call and deleted in whatever form it then has. If
        // the remote removal fails, the local row is kept.
        if (contactsRemote.removeContact(remoteUserId) is RemoteResult.Success) contactsDao.get(id)?.let { contactsDao.delete(it) }
    }
    /**
     * The arguments are positional, so their order must match InRangeContact's constructor. The
     * stored trust string is converted with trustStatusOf.
     */
    private fun ContactEntity.domain() = InRangeContact(id, deviceId, callsign, displayName, publicIdentityKey, keyFingerprint, trustStatusOf(trustStatus), createdAt, remoteUserId, keyAlgorithm, keyVersion, lastRemoteSyncAt, isFavorite, isIce, privateNickname, anonId, username)
    private fun PairingRequestEntity.domain() = PairingRequest(id, payload, contactId, trustStatusOf(status), createdAt, pairingDirectionOf(direction), remoteUserId, remoteDeviceId, safeErrorCode)
}
