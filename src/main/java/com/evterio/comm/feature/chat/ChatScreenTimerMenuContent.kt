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
    timerDelegate: MutableState<DestructTimer>,
    vm: ChatViewModel,
    timerMenuOpenDelegate: MutableState<Boolean>,
) {
    // One menu item per DestructTimer entry, listed in declaration order.
    for (timer in DestructTimer.entries) {
        DropdownMenuItem(
            text = { ChatScreenTimerLabel(timer, timerDelegate) },
            onClick = { onTimerSelected(timer, vm, timerDelegate, timerMenuOpenDelegate) },
        )
    }
}

/**
 * Updates the shown selection, saves it as the chat's default timer, then closes the menu.
 */
private fun onTimerSelected(
    timer: DestructTimer,
    model: ChatViewModel,
    state: MutableState<DestructTimer>,
    state1: MutableState<Boolean>,
) {
    state.value = timer
    model.setDefaultTimer(timer)
    state1.value = false
}

/** The timer's label, marked when it is the one in use. */
@Composable
private fun ChatScreenTimerLabel(timer: DestructTimer, timerDelegate: MutableState<DestructTimer>) {
    Text(
        if (timer == timerDelegate.value) "✓ ${timer.label}" else timer.label,
        color = if (timer == timerDelegate.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
    )
}
