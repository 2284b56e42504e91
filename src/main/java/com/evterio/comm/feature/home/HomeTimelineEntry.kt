/*
 * Holds one timeline item's identifiers, display text and creation time; only updateId may be
 * absent.
 */
package com.evterio.comm.feature.home

internal data class HomeTimelineEntry(
    val key: String,
    val authorUserId: String,
    val contactId: String,
    val updateId: String? = null,
    val label: String,
    val kind: String,
    val description: String,
    val createdAt: String
)
