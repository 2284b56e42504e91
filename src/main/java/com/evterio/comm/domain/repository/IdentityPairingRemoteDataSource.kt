/*
 * Callsign and pairing contract: set a callsign, check its availability, find or request by
 * callsign, and create or redeem short pairing codes, each returning a RemoteResult.
 */
package com.evterio.comm.domain.repository

interface IdentityPairingRemoteDataSource {
    suspend fun updateCallsign(callsign: String): RemoteResult<String>
    suspend fun callsignAvailable(callsign: String): RemoteResult<Boolean>
    suspend fun findByCallsign(callsign: String): RemoteResult<PublicPerson>
    suspend fun requestByCallsign(callsign: String): RemoteResult<String>
    suspend fun createShortCode(): RemoteResult<ShortPairingCode>
    suspend fun redeemShortCode(code: String, confirm: Boolean): RemoteResult<PairingCodeRedemption>
}
