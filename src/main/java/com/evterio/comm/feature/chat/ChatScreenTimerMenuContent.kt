package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evterio.comm.domain.model.DestructTimer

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
