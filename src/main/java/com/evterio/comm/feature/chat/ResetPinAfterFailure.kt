package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Does nothing until at least one attempt has failed.
 */
private fun resetPinAfterFailure(
    privacy: PrivacyRevealState,
    pin: MutableState<String>,
    pinEntryResetToken: MutableIntState,
) {
    // After a failed attempt, clear the entered PIN and rebuild the keypad.
    if (privacy.failures > 0) {
        pin.value = ""
        pinEntryResetToken.intValue++
    }
}
