/*
 * Immutable value holding one app entry's flags, tier, pending count, latest event and an optional
 * PremiumHomePayloadV1; data-class equality compares all thirteen fields.
 */
package com.evterio.comm.feature.home

data class PremiumHomeAppItem(
    val appKey: String,
    val appName: String,
    val widgetKind: String,
    val androidPackage: String?,
    val backendReady: Boolean,
    val installed: Boolean,
    val tier: String,
    val version: String?,
    val pendingCount: Long,
    val latestEventId: String?,
    val latestEventType: String?,
    val encryptedPayloadReady: Boolean,
    val payload: PremiumHomePayloadV1?
)
