/*
 * Copies the preference's current default destruct timer into the mutable timer state, replacing
 * whatever value it held before.
 */
package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evterio.comm.core.settings.ChatPreferences
import com.evterio.comm.domain.model.DestructTimer

// Seed the timer from the default timer preference.
internal suspend fun initDestructTimer(
    chatPreferences: State<ChatPreferences>,
    timer: MutableState<DestructTimer>,
) {
        timer.value = chatPreferences.value.defaultTimer
    }
