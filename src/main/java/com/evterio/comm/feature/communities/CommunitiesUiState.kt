/*
 * Holds one immutable snapshot of community screen state: summaries with avatar URLs keyed by
 * string, optional detail info, outcome flags, and notice or error text.
 */
package com.evterio.comm.feature.communities

import com.evterio.comm.data.remote.CommunityInfoSnapshot
import com.evterio.comm.data.remote.CommunitySummarySnapshot

/**
 * The defaults describe a load in progress with nothing fetched yet.
 */
data class CommunitiesUiState(
    val loading: Boolean = true,
    val working: Boolean = false,
    val communities: List<CommunitySummarySnapshot> = emptyList(),
    val communityAvatarUrls: Map<String, String> = emptyMap(),
    val info: CommunityInfoSnapshot? = null,
    val detailAvatarUrl: String? = null,
    val createdCommunityId: String? = null,
    val leftCommunity: Boolean = false,
    val deletedCommunity: Boolean = false,
    val notice: String? = null,
    val error: String? = null,
)
