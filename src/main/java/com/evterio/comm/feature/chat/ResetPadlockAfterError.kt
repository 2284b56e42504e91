package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Reshuffle the keypad and clear the entry after a padlock error.
internal suspend fun resetPadlockAfterError(padlockError: State<String?>, padlockDigits: MutableState<String>, padlockKeypad: MutableState<List<Int>>) {
    // A failed entry is cleared and digits 0 to 9 are reshuffled into a new random order.
    if (padlockError.value != null) { padlockDigits.value = ""; padlockKeypad.value = (0..9).shuffled() }
}
