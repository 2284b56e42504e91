package com.evterio.comm.domain.repository

import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.PairingRequest
import com.evterio.comm.domain.model.TrustStatus
import kotlinx.coroutines.flow.Flow

interface PeopleRepository {
    /** Contacts connus (vérifiés + non vérifiés). */
    fun contacts(): Flow<List<InRangeContact>>

    fun contact(id: String): Flow<InRangeContact?>

    /** Contacts de confiance (Vérifiée/Épinglée). */
    fun trustedContacts(): Flow<List<InRangeContact>>

    /** Demandes de pairing reçues en attente. */
    fun requests(): Flow<List<PairingRequest>>

    /**
     * Unlike most writes here, remove returns no RemoteResult, so callers get no failure report.
     */
    suspend fun remove(id: String)

    /** Met à jour les drapeaux favori et ICE du contact. */
    suspend fun setContactFlags(
        id: String,
        favorite: Boolean? = null,
        ice: Boolean? = null
    ): RemoteResult<Unit>

    /**
     * Takes the raw payload string. importPairingPayload_gIAlu_s is the variant that also checks
     * the short code.
     */
    suspend fun sendPairing(payload: String): RemoteResult<String>

    /** Résout un code A-7K2 vers une identité visible, sans créer de relation. */
    suspend fun findByPairingCode(code: String): RemoteResult<PublicPerson>

    /** Résout et crée une demande signée à partir d'un code A-7K2. */
    suspend fun requestByPairingCode(code: String): RemoteResult<String>

    /** Résout un identifiant public type @nova vers une identité visible. */
    suspend fun findByCallsign(callsign: String): RemoteResult<PublicPerson>

    /** Résout et crée une demande signée à partir d'une signature publique. */
    suspend fun requestByCallsign(callsign: String): RemoteResult<String>

    /** Importe un payload QR : ouvre et vérifie le code court, puis envoie la demande signée. */
    suspend fun importPairingPayload_gIAlu_s(payload: String): Result<String>

    /** Accepte la demande entrante et crée/confirme la conversation côté backend. */
    suspend fun acceptPairing(requestId: String): RemoteResult<String>

    /** Rejette une demande entrante. */
    suspend fun rejectPairing(requestId: String, block: Boolean): RemoteResult<Unit>

    /** Pull les demandes pending depuis le backend et met à jour le cache local. */
    suspend fun sync(): RemoteResult<Unit>

    suspend fun updateTrust(id: String, status: TrustStatus): RemoteResult<Unit>

    suspend fun renameContact(id: String, nickname: String): RemoteResult<Unit>
}
