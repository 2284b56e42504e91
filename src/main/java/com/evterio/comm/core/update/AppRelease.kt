/*
 * Describes one published app build as a kotlinx.serialization record, mapping snake_case JSON
 * keys onto Kotlin properties.
 */
package com.evterio.comm.core.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, keys for properties with defaults (signer hash, notes, mandatory) may be absent,
 * but the others are required.
 */
@Serializable
data class AppRelease(
    @SerialName("version_code") val versionCode: Long,
    @SerialName("version_name") val versionName: String,
    @SerialName("storage_path") val storagePath: String,
    val sha256: String,
    @SerialName("signer_sha256") val signerSha256: String = "",
    @SerialName("size_bytes") val sizeBytes: Long,
    @SerialName("release_notes") val releaseNotes: String? = null,
    val mandatory: Boolean = false,
)
