/*
 * Loads the premium home-app widgets for this device and exposes them as a state flow. The refresh
 * flow first checks sign-in, then reads the "ir_comm" entitlement tier. It fetches widget rows
 * only when isPremiumHomeTier accepts that tier. Each row becomes a UI item, and its encrypted
 * payload is decrypted here through the device encryption manager. A thrown failure keeps the last
 * loaded apps and only sets an error.
 */
package com.evterio.comm.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.security.DeviceEncryptionManager
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.CryptoResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import javax.inject.Inject

class PremiumHomeAppWidgetsViewModel @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identity: LocalIdentityManager,
    private val encryption: DeviceEncryptionManager,
) : ViewModel() {
    /**
     * Extra keys in a decrypted payload do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val _state = MutableStateFlow(PremiumHomeAppsState())
    val state: StateFlow<PremiumHomeAppsState> = _state.asStateFlow()

    /**
     * The first load starts at construction. Each later refresh launches a new job without
     * cancelling earlier ones.
     */
    init { refresh() }

    fun refresh(): Job =
        viewModelScope.launch {
            // The loaded apps stay visible while loading, and any previous error is cleared.
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching {
                // A fresh state is returned here, so apps loaded earlier are dropped.
                if (!auth.ensureAuthenticated(false)) {
                    return@runCatching PremiumHomeAppsState(loading = false, error = "Connect to sync app widgets")
                }
                // No "ir_comm" row, or a null tier, gives an empty tier.
                val entitlements = client.postgrest.rpc("my_app_entitlements_v1")
                    .decodeList<HomeAppEntitlementRow>()
                    .firstOrNull { it.appKey == "ir_comm" }
                    ?.tier
                    .orEmpty()
                if (!isPremiumHomeTier(entitlements)) {
                    // A non-premium result is a success with no apps and no error.
                    return@runCatching PremiumHomeAppsState(loading = false)
                }
                val localIdentity = identity.getOrCreate()
                val rows = client.postgrest
                    .rpc(
                        "list_my_premium_home_app_widgets_v1",
                        buildJsonObject {
                            put("p_device_id", localIdentity.deviceId)
                        },
                    )
                    .decodeList<PremiumHomeAppRpcRow>()
                PremiumHomeAppsState(
                    loading = false,
                    premium = true,
                    apps = rows.map { row -> row.toUi(localUserId = localIdentity.userId) },
                )
            }.onSuccess { next ->
                _state.value = next
            }.onFailure {
                // Failures in sign-in, either RPC or row decoding land here, and the previous apps
                // and premium flag are kept.
                _state.value = _state.value.copy(loading = false, error = "App widget sync unavailable")
            }
        }

    private fun PremiumHomeAppRpcRow.toUi(localUserId: String): PremiumHomeAppItem = PremiumHomeAppItem(
        appKey = appKey,
        appName = appName,
        widgetKind = widgetKind,
        androidPackage = androidPackage,
        backendReady = backendReady,
        installed = installed,
        tier = tier,
        version = version,
        pendingCount = pendingCount,
        latestEventId = latestEventId,
        latestEventType = latestEventType,
        encryptedPayloadReady = encryptedPayloadReady,
        payload = decryptPayload(localUserId),
    )

    // Only version 2 payloads with a 12-byte nonce are decrypted; anything else yields no payload.
    private fun PremiumHomeAppRpcRow.decryptPayload(localUserId: String): PremiumHomePayloadV1? {
        if (!encryptedPayloadReady) return null
        // Any missing input returns null for this row only, so one bad row never fails the whole
        // refresh.
        val sourceId = sourceRef?.takeIf { it.isNotBlank() } ?: return null
        val ciphertext = ciphertextB64?.decodeBase64OrNull() ?: return null
        val nonce = nonceB64?.decodeBase64OrNull() ?: return null
        val envelope = encryptedEnvelopeB64?.decodeBase64OrNull() ?: return null
        // A null version counts as 2, so a missing version with a 12-byte nonce is still
        // decrypted.
        if (nonce.size != 12 || (encryptionVersion ?: 2) != 2) return null
        // The conversation id is built from the app key and widget kind. For app "a" and kind "b"
        // it is "home-widget:a:b". A blank source device falls back to the app key. Any result
        // other than Success gives no payload.
        val plaintext = (encryption.decryptReceived(
            ciphertext = ciphertext,
            nonce = nonce,
            encryptedEnvelope = envelope,
            messageId = sourceId,
            conversationId = "home-widget:$appKey:$widgetKind",
            senderUserId = localUserId,
            senderDeviceId = sourceDeviceRef?.takeIf { it.isNotBlank() } ?: appKey,
            encryptionVersion = encryptionVersion ?: 2,
        ) as? CryptoResult.Success)?.value ?: return null
        // Plaintext that is not valid payload JSON gives a null payload instead of an error.
        return runCatching { json.decodeFromString(PremiumHomePayloadV1.serializer(), plaintext) }.getOrNull()
    }
}
