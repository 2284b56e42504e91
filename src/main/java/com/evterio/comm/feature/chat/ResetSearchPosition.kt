package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState

// Reset the search position to the first match.
internal suspend fun resetSearchPosition(chatSearchPosition: MutableState<Int>) {
    // Unconditional: every run returns to the first match, index 0.
    chatSearchPosition.value = 0
}
