/*
 * Builds the unlock panel for revealing private content: a pattern grid when the credential type
 * is Pattern, and a PIN keypad for any other type. Below it sit an optional biometric button, an
 * error line and a progress bar. All inputs are disabled while state.submitting is true. A traced
 * pattern goes straight to verifyPattern. PIN digits build up in the caller's pin state before
 * verifyPin is called.
 */
package com.evterio.comm.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity

import com.evterio.comm.core.security.BiometricAccess
import com.evterio.comm.domain.model.LockCredentialType
import com.evterio.comm.feature.auth.AnonIncogPinKeypad
import com.evterio.comm.feature.auth.TraceFreePatternGrid

@Composable
private fun PrivacyAuthenticationContent(
    credentialType: LockCredentialType,
    state: PrivacyRevealState,
    verifyPattern: (String) -> Unit,
    keypad: List<Int>,
    verifyPin: (String) -> Unit,
    biometricAvailable: Boolean,
    beginExternalActivity: () -> Unit,
    activity: FragmentActivity,
    completeExternalActivity: () -> Unit,
    biometricSuccess: () -> Unit,
    pin: MutableState<String>,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (credentialType == LockCredentialType.Pattern) {
            TraceFreePatternGrid(
                enabled = !state.submitting,
                onPatternComplete = verifyPattern,
            )
        } else {
            // The handlers are remembered with state as a key, so they are rebuilt when state
            // changes and read its current submitting flag; pin is read through MutableState, so
            // it needs no key.
            AnonIncogPinKeypad(
                filled = pin.value.length,
                keypad = keypad,
                enabled = !state.submitting,
                onDigit = remember(state, verifyPin) {
                    { digit: Int ->
                        // The PIN is submitted as soon as the sixth digit is entered
                        if (pin.value.length < 6 && !state.submitting) {
                            // Example: pin "12345" plus digit 7 gives "123457", whose length is 6,
                            // so verifyPin receives it; pin stays full, and further digits are
                            // ignored until it is shortened or reset.
                            val next = pin.value + digit
                            pin.value = next
                            if (next.length == 6) verifyPin(next)
                        }
                    }
                },
                onDelete = remember(state) {
                    {
                        // Does nothing on an empty PIN or during submission.
                        if (pin.value.isNotEmpty() && !state.submitting) {
                            pin.value = pin.value.dropLast(1)
                        }
                    }
                },
            )
        }
        if (biometricAvailable) {
            TextButton(
                enabled = !state.submitting,
                onClick = remember(beginExternalActivity, activity, completeExternalActivity, biometricSuccess) { {
                    // beginExternalActivity runs before the system prompt opens; success, failure
                    // and the use-PIN choice each call completeExternalActivity, and only success
                    // then calls biometricSuccess.
                    beginExternalActivity()
                    BiometricAccess.authenticate(
                        activity = activity,
                        title = "Unlock AnonIncog Comms",
                        subtitle = "",
                        onSuccess = {
                            completeExternalActivity()
                            biometricSuccess()
                        },
                        onFailure = { _ -> completeExternalActivity() },
                        onUsePin = { completeExternalActivity() },
                    )
                } },
            ) { Text("Use biometrics") }
        }
        // The error is shown whenever it is non-null, whichever credential type is in use.
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // Appears together with the disabled controls for as long as a check is in progress.
        if (state.submitting) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}
