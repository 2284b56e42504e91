package com.evterio.comm.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.fragment.app.FragmentActivity
import com.evterio.comm.core.security.BiometricAccess

// Auto-prompt biometrics once when entering a secret conversation.
internal suspend fun autoPromptBiometricUnlock(secret: Boolean, biometricAvailable: Boolean, protectedAccess: State<Boolean>, biometricAutoAttempted: MutableState<Boolean>, vm: ChatViewModel, activity: FragmentActivity, resolvedChannelName: String, biometricMessage: MutableState<String?>) {
    // Skipped when access is already granted or no biometric is available.
    if (secret && !protectedAccess.value && biometricAvailable && !biometricAutoAttempted.value) {
        // Set before prompting, so a failed or cancelled attempt never auto-prompts again.
        biometricAutoAttempted.value = true
        requestBiometricUnlock(vm, activity, resolvedChannelName, biometricMessage)
    }
}

/**
 * Shows the biometric prompt for a protected chat. The prompt counts as external activity from
 * before it appears until every outcome; success unlocks the chat for this session, a failure
 * leaves its message and choosing the PIN clears it.
 */
internal fun requestBiometricUnlock(
    vm: ChatViewModel,
    activity: FragmentActivity,
    resolvedChannelName: String,
    biometricMessage: MutableState<String?>,
) {
    biometricMessage.value = null
    vm.beginExternalActivity()
    BiometricAccess.authenticate(
        activity = activity,
        title = "Unlock $resolvedChannelName",
        subtitle = "Authenticate to reveal this conversation",
        onSuccess = {
            vm.completeExternalActivity()
            vm.unlockProtectedChannelBiometric()
        },
        onFailure = {
            vm.completeExternalActivity()
            biometricMessage.value = it
        },
        onUsePin = {
            vm.completeExternalActivity()
            biometricMessage.value = null
        },
    )
}
