/*
 * Clears a set reveal flag after a four-second suspend; a flag that is already false returns at
 * once.
 */
package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private const val REVEAL_MS = 4_000L

internal suspend fun hideRevealAfterDelay(timedReveal: MutableState<Boolean>) {
    if (timedReveal.value) {
        // If the calling coroutine is cancelled during this delay, the flag stays true.
        delay(REVEAL_MS)
        timedReveal.value = false
    }
}
