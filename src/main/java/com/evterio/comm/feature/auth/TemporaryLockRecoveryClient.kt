/*
 * Redeems a six-digit temporary lock recovery code through a Supabase RPC. Before the call it
 * checks the code format, then the account session, then that this device is registered remotely.
 * runCatching turns any failed require or RPC error into a failed Result carrying that message.
 */
package com.evterio.comm.feature.auth

import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.remote.SupabaseAuthManager
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import javax.inject.Inject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class TemporaryLockRecoveryClient @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identity: LocalIdentityManager
) {
    suspend fun redeem(code: String): Result<Unit> = runCatching {
        require(code.length == 6 && code.all(Char::isDigit)) {
            "Temporary code must be six digits"
        }
        require(auth.ensureAuthenticated()) {
            "Restore the linked AnonIncog account before using a temporary code"
        }
        // Gets the local identity, creating it if needed; its deviceId is sent with the code.
        val device = identity.getOrCreate()
        require(device.remoteDeviceRegistered) {
            "This phone is not registered as a trusted Comms device"
        }
        val redeemed = client.postgrest.rpc(
            "redeem_my_comms_lock_recovery_v1",
            buildJsonObject {
                put("p_device_id", device.deviceId)
                put("p_code", code)
            }
        )
        // Succeeds only when the response body, once trimmed, is the literal true in any letter
        // case. Any other body, such as false, fails.
        require(redeemed.data.trim().equals("true", ignoreCase = true)) {
            "Temporary code is invalid, expired, or already used"
        }
    }
}
