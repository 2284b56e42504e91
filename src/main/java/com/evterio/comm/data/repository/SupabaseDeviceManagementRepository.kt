/*
 * Manages the user's own devices and their contacts' devices. Reads are flows over the local
 * trusted-device table. Each change first goes through a Supabase RPC and only then updates local
 * state. Every mutating method checks its input locally, builds a JSON parameter object and passes
 * it to call. call checks authentication, invokes the RPC through rpcDataCompat with a primary and
 * a legacy name, and decodes the reply. It runs the local update only when the server reports
 * success.
 */
package com.evterio.comm.data.repository

import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.local.dao.TrustedDeviceDao
import com.evterio.comm.data.local.entity.TrustedDeviceEntity
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseDecoded
import com.evterio.comm.data.remote.SupabaseResponseDecoder
import com.evterio.comm.data.remote.rpcDataCompat
import com.evterio.comm.data.remote.safeRemote
import com.evterio.comm.data.remote.toRemoteFailure
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.model.TrustedDevice
import com.evterio.comm.domain.model.trustStatusOf
import com.evterio.comm.domain.repository.DeviceManagementRepository
import com.evterio.comm.domain.repository.RemoteResult
import io.github.jan.supabase.SupabaseClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Singleton
class SupabaseDeviceManagementRepository @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identity: LocalIdentityManager,
    private val dao: TrustedDeviceDao
) : DeviceManagementRepository {
    /**
     * Re-emits whenever the stored rows or the local identity change. A row is kept when its owner
     * matches the identity's remote user id or its id is this device's id.
     */
    override fun myDevices(): Flow<List<TrustedDevice>> = combine(dao.observeAll(), identity.identity) { rows, self ->
        rows.filter { it.ownerId == self?.remoteUserId || it.id == self?.deviceId }.map { it.domain() }
    }

    override fun contactDevices(remoteUserId: String): Flow<List<TrustedDevice>> = dao.observeForOwner(remoteUserId).map { rows -> rows.map { it.domain() } }

    override suspend fun renameCurrentDevice(name: String): RemoteResult<Unit> {
        val self = identity.getOrCreate()
        // Trims the name, caps it at 40 characters and rejects a blank result before any network
        // call, so "  Phone  " becomes "Phone". The return inside ifBlank exits the whole
        // function.
        val safe = name.trim().take(40).ifBlank { return RemoteResult.Failure("DEVICE_NAME_INVALID", "Enter a device name", false) }
        val params = buildJsonObject { put("p_device_id", self.deviceId); put("p_name", safe) }
        // The identity name and the stored row are renamed only after the server succeeds, so a
        // failed RPC leaves both unchanged.
        return call("DEVICE_RENAME_FAILED", "rename_my_device_v2", "rename_my_device", params) {
            identity.updateDeviceName(safe)
            dao.rename(self.deviceId, safe)
        }
    }

    override suspend fun revokeDevice(deviceId: String): RemoteResult<Unit> {
        val self = identity.getOrCreate()
        // Revoking the current device is refused locally as a non-retryable failure, without
        // contacting the server.
        if (deviceId == self.deviceId) return RemoteResult.Failure("CURRENT_DEVICE_REVOKE_BLOCKED", "The current device cannot revoke itself", false)
        val params = buildJsonObject { put("p_device_id", deviceId) }
        return call("DEVICE_REVOKE_FAILED", "revoke_my_device_v2", "revoke_my_device", params) { dao.updateStatus(deviceId, TrustStatus.Revoked.name) }
    }

    override suspend fun removeRevokedDevice(deviceId: String): RemoteResult<Unit> {
        // Removal needs a local row already marked Revoked. The check compares strings, so it
        // relies on the stored status being the enum's name.
        val current = dao.get(deviceId) ?: return RemoteResult.Failure("DEVICE_MISSING", "Device is unavailable", false)
        if (current.trustStatus != TrustStatus.Revoked.name) return RemoteResult.Failure("DEVICE_NOT_REVOKED", "Revoke the device before removing it", false)
        val params = buildJsonObject { put("p_device_id", deviceId) }
        return call("DEVICE_REMOVE_FAILED", "remove_revoked_device_v2", "remove_revoked_device", params) { dao.delete(deviceId) }
    }

    override suspend fun setContactDeviceTrust(deviceId: String, status: TrustStatus): RemoteResult<Unit> {
        // Only Trusted, Blocked and Revoked are accepted. The server receives the lowercase name,
        // such as "trusted", while the local row stores "Trusted".
        if (status !in setOf(TrustStatus.Trusted, TrustStatus.Blocked, TrustStatus.Revoked)) return RemoteResult.Failure("TRUST_STATUS_INVALID", "Unsupported device trust state", false)
        val params = buildJsonObject { put("p_device_id", deviceId); put("p_status", status.name.lowercase()) }
        return call("CONTACT_DEVICE_TRUST_FAILED", "set_contact_device_trust_v4", "set_contact_device_trust_v3", params) { dao.updateStatus(deviceId, status.name) }
    }

    /** Runs the RPC after authenticating and applies [local] only when the server reports success. */
    private suspend fun call(code: String, primaryRpc: String, legacyRpc: String, params: JsonObject, local: suspend () -> Unit): RemoteResult<Unit> {
        // Without authentication this returns a retryable failure and skips the RPC.
        if (!auth.ensureAuthenticated()) return RemoteResult.Failure("AUTH_REQUIRED", "Connect and retry", true)
        return safeRemote(code) {
            // The "rpc.<primary>" label identifies this call to the decoder.
            when (val decoded = SupabaseResponseDecoder.rpcContract(client.rpcDataCompat(primaryRpc, legacyRpc, params), "rpc.$primaryRpc", true)) {
                is SupabaseDecoded.Failure -> decoded.toRemoteFailure(code)
                is SupabaseDecoded.Value -> if (decoded.value.success) { local(); RemoteResult.Success(Unit) } else RemoteResult.Failure(code, decoded.value.message ?: "The action could not be completed", false)
            }
        }
    }

    /**
     * Converts the stored status string back to a TrustStatus through trustStatusOf.
     */
    private fun TrustedDeviceEntity.domain() = TrustedDevice(id, ownerId, name, publicKey, trustStatusOf(trustStatus), createdAt, keyFingerprint, keyVersion, lastSeenAt)
}
