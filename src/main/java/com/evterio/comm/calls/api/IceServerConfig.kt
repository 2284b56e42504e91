/*
 * ICE server entry: a list of URLs with an optional username and credential.
 */
package com.evterio.comm.calls.api

data class IceServerConfig(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
