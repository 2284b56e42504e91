/*
 * Animates the timeline to the card of the first roam invite, which must exist.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

internal suspend fun scrollToRoamCard(
    messageListState: LazyListState,
    timeline: List<ChatTimelineItem>,
    roamInvitesState: State<List<RoamTripInvite>>,
) {
    // A miss gives -1, which is raised to 0, so the list then scrolls to the top.
    val index = timeline.indexOfFirst {
        it.stableKey == "roam-card:${roamInvitesState.value.first().tripId}"
    }.coerceAtLeast(0)
    messageListState.animateScrollToItem(index)
}
