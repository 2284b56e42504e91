package com.evterio.comm.feature.chat

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animates instead of jumping; suspends until the scroll ends or is cancelled.
 */
internal suspend fun animateToIndex(messageListState: LazyListState, index: Int) { messageListState.animateScrollToItem(index) }
