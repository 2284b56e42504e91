package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.fragment.app.FragmentActivity

// Auto-prompt biometrics once when entering a secret conversation.
internal suspend fun chatScreen18Effect(secret: Boolean, biometricAvailable: Boolean, protectedAccess: State<Boolean>, biometricAutoAttempted: MutableState<Boolean>, vm: ChatViewModel, activity: FragmentActivity, resolvedChannelName: String, biometricMessage: MutableState<String?>) {
    // Skipped when access is already granted or no biometric is available.
    if (secret && !protectedAccess.value && biometricAvailable && !biometricAutoAttempted.value) {
        // Set before prompting, so a failed or cancelled attempt never auto-prompts again.
        biometricAutoAttempted.value = true
        requestBiometricUnlock(vm, activity, resolvedChannelName, biometricMessage)
    }
}
