/*
 * Carries one diagnostic entry, with its category and detail, tagged with a version code and
 * version name.
 */
package com.evterio.comm.core.diagnostics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the two version fields get snake_case keys; category and detail keep their property names.
 */
@Serializable
internal data class RuntimeDiagnosticUpload(
    @SerialName("version_code") val versionCode: Long,
    @SerialName("version_name") val versionName: String,
    val category: String,
    val detail: String,
)
