/*
 * Holds one decoded row describing an app entry, mapping snake_case JSON keys onto Kotlin
 * properties through kotlinx.serialization. Keys without a SerialName, such as installed, tier,
 * version and platform, are read under their property names.
 */
package com.evterio.comm.feature.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only appKey, appName and widgetKind lack defaults, so decoding fails with an exception when any
 * of them is absent. Other missing keys fall back to their defaults, for example tier "free" and
 * pendingCount 0.
 */
@Serializable
internal data class PremiumHomeAppRpcRow(
    @SerialName("app_key") val appKey: String,
    @SerialName("app_name") val appName: String,
    @SerialName("widget_kind") val widgetKind: String,
    @SerialName("android_package") val androidPackage: String? = null,
    @SerialName("backend_ready") val backendReady: Boolean = false,
    val installed: Boolean = false,
    val tier: String = "free",
    val version: String? = null,
    val platform: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    @SerialName("pending_count") val pendingCount: Long = 0L,
    @SerialName("latest_event_id") val latestEventId: String? = null,
    @SerialName("latest_event_type") val latestEventType: String? = null,
    @SerialName("latest_event_at") val latestEventAt: String? = null,
    @SerialName("encrypted_payload_ready") val encryptedPayloadReady: Boolean = false,
    @SerialName("source_ref") val sourceRef: String? = null,
    @SerialName("source_revision") val sourceRevision: Long? = null,
    @SerialName("source_device_ref") val sourceDeviceRef: String? = null,
    @SerialName("ciphertext_b64") val ciphertextB64: String? = null,
    @SerialName("nonce_b64") val nonceB64: String? = null,
    @SerialName("encrypted_envelope_b64") val encryptedEnvelopeB64: String? = null,
    @SerialName("encryption_version") val encryptionVersion: Int? = null,
    @SerialName("snapshot_updated_at") val snapshotUpdatedAt: String? = null,
)
