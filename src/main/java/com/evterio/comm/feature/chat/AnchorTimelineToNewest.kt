/*
 * Pins the chat list to its newest row while composing: one jump after a brief wait, then another
 * once layout settles.
 */
package com.evterio.comm.feature.chat

import android.util.Log

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun anchorTimelineToNewest(
  timeline: List<ChatTimelineItem>,
  imeVisible: Boolean,
  messageListState: LazyListState,
  initialOpenPositionResolved: MutableState<Boolean>,
  composerFocused: MutableState<Boolean>,
) {
  // Bails out before the opening position is settled, on an empty timeline, or when the user is
  // not composing.
  if (!initialOpenPositionResolved.value ||
    timeline.isEmpty() ||
    (!imeVisible && !composerFocused.value)
  ) {
    return
  }
  delay(48)
  messageListState.scrollToItem(timeline.lastIndex)

  // Re-anchor the newest row once layout has settled, but only while the user is still editing.
  delay(240)
  // imeVisible is a captured parameter, so only composer focus can change across the wait.
  if (imeVisible || composerFocused.value) {
    if (timeline.isNotEmpty()) {
      messageListState.scrollToItem(timeline.lastIndex)
      Log.i("AnonIncogChat", "stage=live_composer_anchor_newest index=${timeline.lastIndex}")
    }
  }
}
