/*
 * Animates the timeline to the item for the last contact SOS alert, matched by stable key; the
 * alerts list must be non-empty, and a miss moves nothing.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

internal suspend fun scrollToContactSos(
    timeline: List<ChatTimelineItem>,
    messageListState: LazyListState,
    contactSosAlertsState: State<List<ContactSosChatAlert>>,
) {
    val index = timeline.indexOfFirst {
        it.stableKey == "contact-sos:${contactSosAlertsState.value.last().eventId}"
    }
    if (index >= 0) {
        messageListState.animateScrollToItem(index)
    }
}
