/*
 * Holds a source app's identity details and whether its signature verified.
 */
package com.evterio.comm.core.crossapp

data class VerifiedCrossAppSourceIdentity(
    val sourceApp: String,
    val packageName: String,
    val keyId: String,
    val signatureVerified: Boolean,
)
