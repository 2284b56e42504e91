/*
 * A kotlinx.serialization model of one feature flag, mapping snake_case JSON keys onto Kotlin
 * properties.
 */
package com.evterio.comm.core.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Every field except key has a default, so JSON without those fields still decodes; a missing
 * platforms list means android and web.
 */
@Serializable
data class RuntimeFeature(
    @SerialName("feature_key") val key: String,
    val enabled: Boolean = false,
    @SerialName("min_version_code") val minVersionCode: Long = 0,
    val config: JsonObject = buildJsonObject { },
    @SerialName("updated_at") val updatedAt: String = "",
    val platforms: List<String> = listOf("android", "web")
)
