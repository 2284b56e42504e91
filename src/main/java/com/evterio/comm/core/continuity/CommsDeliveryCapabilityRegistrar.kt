/*
 * Tells the backend, through one Postgres RPC, whether this device offers realtime
 * foreground-service delivery, with heartbeat and disable as thin wrappers around it. Both return
 * false without a network call when no authenticated session can be made or when the local
 * identity lacks a registered device id.
 */
package com.evterio.comm.core.continuity

import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.remote.SupabaseAuthManager
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Registers or retires this device's realtime delivery capability with the backend.
 */
@Singleton
class CommsDeliveryCapabilityRegistrar @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identity: LocalIdentityManager,
    private val diagnostics: SafeDiagnostics,
) {
    suspend fun heartbeatRealtimeContinuity(): Boolean = setRealtimeContinuity(true)

    suspend fun disableRealtimeContinuity(): Boolean = setRealtimeContinuity(false)

    private suspend fun setRealtimeContinuity(enabled: Boolean): Boolean {
        if (!auth.ensureAuthenticated()) return false
        val local = identity.getOrCreate()
        // A device that is not registered remotely, or has a blank id, returns false before any
        // RPC is sent.
        if (!local.remoteDeviceRegistered || local.deviceId.isBlank()) return false

        // The result is true only when both the RPC and the diagnostics record finish without
        // throwing; any exception is recorded under continuity_capability and yields false.
        return runCatching {
            client.postgrest.rpc(
                "register_my_comms_delivery_capability_v1",
                buildJsonObject {
                    put("p_device_id", local.deviceId)
                    put("p_version_code", 195)
                    put("p_delivery_method", "realtime_fgs")
                    // The flag is true when called from heartbeat and false from disable, which
                    // CommsContinuityService calls after bootstrap.
                    put("p_enabled", enabled)
                },
            )
            diagnostics.record(
                "continuity",
                if (enabled) "delivery capability heartbeat" else "delivery capability retired",
            )
        }.onFailure {
            diagnostics.recordException("continuity_capability", it)
        }.isSuccess
    }
}
