package com.evterio.comm.feature.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun scrollToNewestWhenImeHidden(
    imeVisible: Boolean,
    timeline: List<ChatTimelineItem>,
    messageListState: LazyListState,
    wasAtNewestBeforeIme: MutableState<Boolean>,
) {
        // While the IME is shown, the flag keeps its last value: the position just before the
        // keyboard opened.
        if (imeVisible) return

        // Track whether the list sits at the newest message while the IME is hidden.
        snapshotFlow {
            // An empty timeline counts as being at the newest message.
            timeline.isEmpty() || !messageListState.canScrollForward
        }.collect { value ->
            wasAtNewestBeforeIme.value = value
        }
    }
