/*
 * Scrolls the message list to its newest item when the composer is focused. It acts only once the
 * initial position is resolved and the list was at, or should return to, the newest item. It jumps
 * after 180 ms and again after 420 ms more.
 */
package com.evterio.comm.feature.chat

import android.util.Log

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun scrollToBottomOnComposerFocus(
    timeline: List<ChatTimelineItem>,
    messageListState: LazyListState,
    initialOpenPositionResolvedState: MutableState<Boolean>,
    composerFocusedState: MutableState<Boolean>,
    wasAtNewestBeforeImeState: MutableState<Boolean>,
    restoreNewestAfterImeState: MutableState<Boolean>,
) {
    if (
        !initialOpenPositionResolvedState.value ||
        !composerFocusedState.value ||
        timeline.isEmpty() ||
        (!wasAtNewestBeforeImeState.value && !restoreNewestAfterImeState.value)
    ) {
        return
    }
    delay(180)
    messageListState.scrollToItem(timeline.lastIndex)
    delay(420)
    // Focus may be lost during the waits, and then the second jump is skipped.
    if (!composerFocusedState.value || timeline.isEmpty()) return
    messageListState.scrollToItem(timeline.lastIndex)
    Log.i("AnonIncogChat", "stage=composer_focus_scroll_bottom index=${timeline.lastIndex}")
}
