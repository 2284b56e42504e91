package com.evterio.comm.feature.chat

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animates instead of jumping; suspends until the scroll ends or is cancelled.
 */
internal suspend fun animateToIndex(messageListState: LazyListState, index: Int) { messageListState.animateScrollToItem(index) }

/** Animates to the newest timeline row; an empty timeline leaves the list where it is. */
internal suspend fun scrollChatToLatest(messageListState: LazyListState, timeline: List<ChatTimelineItem>) {
    if (timeline.isNotEmpty()) animateToIndex(messageListState, timeline.lastIndex)
}
