/*
 * Holds a contact name and nullable message route, visible only in this file.
 */
package com.evterio.comm.feature.alerts

private data class SosContactTarget(
    val displayName: String,
    val messageRoute: String?,
)
