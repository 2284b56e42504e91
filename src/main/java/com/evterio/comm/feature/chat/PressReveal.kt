/*
 * A press handler that reveals content only while the pointer is held. When conceal is set, it
 * raises the reveal flag until release or cancel. Otherwise it only waits for the press to end.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.pressReveal(
    offset: Offset,
    conceal: Boolean,
    pressReveal: MutableState<Boolean>,
) {
    if (conceal) {
        pressReveal.value = true
        try {
            tryAwaitRelease()
        } finally {
            // The flag is cleared in finally, so it resets even when the press is cancelled or the
            // coroutine stops.
            pressReveal.value = false
        }
    } else {
        tryAwaitRelease()
    }
}
