/*
 * Scrolls the message list to its last item when the keyboard shows or hides. The open branch
 * copies wasAtNewestBeforeImeState into restoreNewestAfterImeState, and the close branch scrolls
 * only if that flag is still true, then clears it.
 */
package com.evterio.comm.feature.chat

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Keeps the newest message anchored at the bottom while the keyboard opens or closes.
internal suspend fun anchorListForImeChange(
    timeline: List<ChatTimelineItem>,
    imeVisible: Boolean,
    messageListState: LazyListState,
    initialOpenPositionResolvedState: MutableState<Boolean>,
    wasAtNewestBeforeImeState: MutableState<Boolean>,
    restoreNewestAfterImeState: MutableState<Boolean>
) {
    // Returns early until the initial position is resolved or while the timeline is empty, so
    // lastIndex is never -1.
    if (!initialOpenPositionResolvedState.value || timeline.isEmpty()) return
    if (imeVisible) {
        restoreNewestAfterImeState.value = wasAtNewestBeforeImeState.value
        if (!restoreNewestAfterImeState.value) return
        // Scrolls twice, the second time after a further wait, re-checking the flag in between.
        delay(32L)
        messageListState.scrollToItem(timeline.lastIndex)
        delay(260L)
        if (restoreNewestAfterImeState.value && timeline.isNotEmpty()) {
            messageListState.scrollToItem(timeline.lastIndex)
        }
        Log.i("AnonIncogChat", "stage=ime_open_anchor_newest index=${timeline.lastIndex}")
    } else {
        if (!restoreNewestAfterImeState.value) return
        delay(48L)
        messageListState.scrollToItem(timeline.lastIndex)
        delay(220L)
        if (timeline.isNotEmpty()) {
            messageListState.scrollToItem(timeline.lastIndex)
        }
        restoreNewestAfterImeState.value = false
        Log.i("AnonIncogChat", "stage=ime_close_restore_newest index=${timeline.lastIndex}")
    }
}
