/*
 * Holds only the id column decoded from rows returned by the recent-message query.
 */
package com.evterio.comm.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class RecentMessageReference(
    val id: String,
)
