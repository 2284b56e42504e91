/*
 * Screen state for history-link requests; starts loading with no requests, tracking at most one
 * request id being worked on.
 */
package com.evterio.comm.feature.settings

import com.evterio.comm.data.remote.HistoryLinkRequestSnapshot

data class HistoryLinkUiState(
    val loading: Boolean = true,
    val workingRequestId: String? = null,
    val requests: List<HistoryLinkRequestSnapshot> = emptyList(),
    val notice: String? = null,
    val error: String? = null
)
