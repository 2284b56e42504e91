package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hide the revealed Morse plaintext again after three seconds.
internal suspend fun hideMorsePlaintextAfterDelay(morsePlaintextVisible: MutableState<Boolean>) {
    // Only a true value starts the timer; if cancelled mid-delay it stays visible.
    if (morsePlaintextVisible.value) { delay(3_000); morsePlaintextVisible.value = false }
}
