/*
 * Fills a dropdown with one item per DestructTimer entry and marks the selected one with a tick
 * and the primary colour. Picking an item writes the shared selection, passes it to the view model
 * as the default timer and closes the menu.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evterio.comm.domain.model.DestructTimer
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme

@Composable
internal fun ColumnScope.ChatScreenTimerMenuContent(
    selectedTimer: MutableState<DestructTimer>,
    vm: ChatViewModel,
    timerMenuOpen: MutableState<Boolean>,
) {
    // Items appear in the enum's declaration order, so reordering DestructTimer reorders the menu.
    for (timer in DestructTimer.entries) {
        DropdownMenuItem(
            text = { ChatScreenTimerLabel(timer, selectedTimer) },
            onClick = { onTimerSelected(timer, vm, selectedTimer, timerMenuOpen) },
        )
    }
}

private fun onTimerSelected(
    timer: DestructTimer,
    model: ChatViewModel,
    selectedTimer: MutableState<DestructTimer>,
    timerMenuOpen: MutableState<Boolean>,
) {
    selectedTimer.value = timer
    model.setDefaultTimer(timer)
    timerMenuOpen.value = false
}

/** The timer's label, marked when it is the one in use. */
@Composable
private fun ChatScreenTimerLabel(timer: DestructTimer, selectedTimer: MutableState<DestructTimer>) {
    // Both the tick and the colour read selectedTimer, so one selection change recomposes every
    // label.
    Text(
        if (timer == selectedTimer.value) "✓ ${timer.label}" else timer.label,
        color = if (timer == selectedTimer.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
    )
}
