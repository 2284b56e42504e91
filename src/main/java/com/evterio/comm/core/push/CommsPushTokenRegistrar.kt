/*
 * Registers this device's Firebase push target with the backend through a Supabase RPC, and keeps
 * a pending installation id and a refresh-needed flag in private shared preferences so a failed
 * attempt can be retried later. Both suspend entry points run under one mutex and apply the same
 * gates before uploading: Firebase must be configured, the session authenticated and the local
 * identity registered remotely. A new installation id is persisted before any upload, and a
 * successful upload clears it. When no id is pending, a refresh asks FirebaseMessaging to register
 * instead. Progress and failures are reported to the shared runtime state and diagnostics.
 */
package com.evterio.comm.core.push

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.messaging.FirebaseMessaging
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.core.update.UpdateCheckWorker
import com.evterio.comm.data.remote.SupabaseAuthManager
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Singleton
class CommsPushTokenRegistrar @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identity: LocalIdentityManager,
    private val diagnostics: SafeDiagnostics,
    private val runtime: PushRuntimeState,
    @param:ApplicationContext private val context: Context,
) {
    /**
     * Held for the whole of each refresh or registration, so two uploads never interleave and the
     * pending keys are read and cleared by one caller at a time.
     */
    private val refreshMutex = Mutex()
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Every early return sets the refresh flag, so a later call retries once the missing
     * precondition is met.
     */
    suspend fun refreshCurrentToken(): Boolean = refreshMutex.withLock {
        if (!AnonIncogFirebaseBootstrap.configured()) {
            runtime.markFirebaseReady(false)
            markRefreshNeeded()
            return@withLock false
        }
        runtime.markFirebaseReady(true)

        if (!auth.ensureAuthenticated()) {
            markRefreshNeeded()
            return@withLock false
        }

        val localIdentity = identity.getOrCreate()
            if (!localIdentity.remoteDeviceRegistered) {
                markRefreshNeeded()
                return@withLock false
            }

        // A stored id that is blank after trimming counts as absent, so the code asks Firebase to
        // register again.
        val pendingId = preferences.getString(KEY_PENDING_FID, null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }

        // A previously persisted installation id is uploaded directly instead of asking Firebase again.
        if (pendingId != null) {
            // Defaults to enabled if the flag was never written alongside the id.
            val enabled = preferences.getBoolean(KEY_PENDING_ENABLED, true)
            return@withLock registerReadyTarget(
                installationId = pendingId,
                enabled = enabled,
                deviceId = localIdentity.deviceId,
            )
        }

        // Here true only means Firebase accepted the register request; no target is uploaded on
        // this path.
        requestFirebaseRegistration()
    }

    fun rememberInstallationId(
        installationId: String,
        enabled: Boolean,
    ): Boolean {
        val value = installationId.trim()
        // The bounds apply after trimming. For example, a 9-character id marks the token failed
        // and leaves the stored preferences untouched.
        if (value.length !in 10..512) {
            runtime.markTokenFailed()
            return false
        }
        // The id and the refresh flag are stored before any upload, so a failed upload or a killed
        // process leaves them for the next refresh to send.
        preferences.edit()
            .putString(KEY_PENDING_FID, value)
            .putBoolean(KEY_PENDING_ENABLED, enabled)
            .putBoolean(KEY_REFRESH_NEEDED, true)
            .apply()
        runtime.markTokenPending()
        diagnostics.record("push", "Firebase installation change persisted for durable registration")
        return true
    }

    suspend fun registerInstallationId(
        installationId: String,
        enabled: Boolean,
    ): Boolean = refreshMutex.withLock {
        // Persistence comes first, so every early return below still leaves the id stored for
        // refreshCurrentToken.
        if (!rememberInstallationId(installationId, enabled)) return@withLock false
        val value = installationId.trim()

        if (!AnonIncogFirebaseBootstrap.configured()) {
            markRefreshNeeded()
            return@withLock false
        }
        runtime.markFirebaseReady(true)

        if (!auth.ensureAuthenticated()) {
            markRefreshNeeded()
            return@withLock false
        }
        val localIdentity = identity.getOrCreate()
            if (!localIdentity.remoteDeviceRegistered) {
                markRefreshNeeded()
                return@withLock false
            }
        registerReadyTarget(
            installationId = value,
            enabled = enabled,
            deviceId = localIdentity.deviceId,
        )
    }

    fun markRefreshNeeded() {
        preferences.edit()
            .putBoolean(KEY_REFRESH_NEEDED, true)
            .apply()
        runtime.markTokenPending()
    }

    /**
     * Defaults to true, so an install that has never stored the flag reports that a refresh is
     * needed.
     */
    fun refreshNeeded(): Boolean =
        preferences.getBoolean(KEY_REFRESH_NEEDED, true)

    /**
     * Sets the same flag as markRefreshNeeded but reports failure instead of pending to the
     * runtime state.
     */
    private fun markRefreshFailed() {
        preferences.edit()
            .putBoolean(KEY_REFRESH_NEEDED, true)
            .apply()
        runtime.markTokenFailed()
    }

    private suspend fun requestFirebaseRegistration(): Boolean =
        suspendCancellableCoroutine { continuation ->
            FirebaseMessaging.getInstance().register().addOnCompleteListener { task ->
                if (!continuation.isActive) return@addOnCompleteListener
                if (!task.isSuccessful) {
                    task.exception?.let { diagnostics.recordException("push_registration", it) }
                    markRefreshFailed()
                } else {
                    diagnostics.record("push", "Firebase registration requested")
                }
                // Resumes with the task outcome; on failure the refresh flag has already been set.
                continuation.resume(task.isSuccessful)
            }
        }

    private suspend fun registerReadyTarget(
        installationId: String,
        enabled: Boolean,
        deviceId: String,
    ): Boolean {
        // The pending keys are cleared only after the RPC returns without throwing, so a failed
        // upload keeps them for a retry.
        try {
            client.postgrest.rpc(
                function = "register_my_comms_push_target_v2",
                parameters = buildJsonObject {
                    put("p_device_id", deviceId)
                    put("p_fid", installationId)
                    put("p_enabled", enabled)
                },
            )
            preferences.edit()
                .putBoolean(KEY_REFRESH_NEEDED, false)
                .remove(KEY_PENDING_FID)
                .remove(KEY_PENDING_ENABLED)
                .apply()
            // An enabled upload also queues an immediate update check; a disabled one only records
            // the disabled state.
            if (enabled) {
                runtime.markTokenRegistered(deviceId)
                diagnostics.record("push", "Firebase installation registered")
                UpdateCheckWorker.enqueueNow(context)
                diagnostics.record("push", "Update recovery check queued after Firebase rebind")
            } else {
                runtime.markTokenDisabled()
                diagnostics.record("push", "Firebase installation disabled")
            }
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            markRefreshFailed()
            diagnostics.recordException("push_registration_upload", error)
            return false
        }
    }

    private companion object {
        /**
         * These names locate the values already stored on the device, so renaming them leaves
         * earlier pending ids and flags unread.
         */
        const val PREFS = "anonincog_push_registration_v1"
        const val KEY_PENDING_FID = "pending_firebase_installation_id"
        const val KEY_PENDING_ENABLED = "pending_firebase_installation_enabled"
        const val KEY_REFRESH_NEEDED = "refresh_needed"
    }
}
