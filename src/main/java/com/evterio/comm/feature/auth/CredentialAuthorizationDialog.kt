/*
 * Shows a dialog that asks the user to confirm their identity with the stored PIN or pattern, or
 * with biometrics, and then calls onAuthorized. The stored credential type is read once when the
 * dialog opens, and a loading text shows until it arrives. PIN digits build up in local state, and
 * a sixth digit starts verification in a coroutine. A pattern is checked when the grid reports it
 * complete. While a check runs, the busy flag blocks input, dismissal and a second check, and a
 * failed check sets a message shown under the input.
 */
package com.evterio.comm.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.evterio.comm.core.security.BiometricAccess
import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.domain.model.LockCredentialType
import kotlinx.coroutines.launch

@Composable
fun CredentialAuthorizationDialog(
    title: String,
    allowBiometric: Boolean,
    onDismiss: () -> Unit,
    onAuthorized: () -> Unit,
) {
    val context = LocalContext.current
    // This is null when the context is not a FragmentActivity, and then the biometric button is
    // not shown.
    val activity = context as? FragmentActivity
    // Keyed on context, so the store is only rebuilt when the context changes, and it is built
    // from the application context.
    val passcodes = remember(context) { SecurePasscodeStore(context.applicationContext) }
    val scope = rememberCoroutineScope()
    var credentialType by remember { mutableStateOf<LockCredentialType?>(null) }
    var digits by remember { mutableStateOf("") }
    // The layout is kept in state so it stays the same across recompositions until a wrong PIN
    // reshuffles it.
    var keys by remember { mutableStateOf(secureScrambledKeypad()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The Unit key makes this read run once each time the dialog enters composition.
    LaunchedEffect(Unit) {
        credentialType = passcodes.currentType()
    }

    fun verifyPin(pin: String) {
        // Calls are ignored while a check is running or unless exactly six digits were entered.
        if (busy || pin.length != 6) return
        busy = true
        scope.launch {
            if (passcodes.verifyPin(pin)) {
                busy = false
                onAuthorized()
            } else {
                // Clear the entry and reshuffle the keypad after a wrong PIN
                busy = false
                digits = ""
                keys = secureScrambledKeypad()
                error = "INCORRECT CODE"
            }
        }
    }

    fun verifyPattern(pattern: String) {
        if (busy) return
        busy = true
        scope.launch {
            if (passcodes.verifyPattern(pattern)) {
                busy = false
                onAuthorized()
            } else {
                busy = false
                error = "INCORRECT PATTERN"
            }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The button appears only when the caller allows biometrics, an activity is
                // available, and BiometricAccess reports it both enabled and usable. A failure
                // message from it goes into error.
                if (allowBiometric && activity != null && BiometricAccess.isEnabled(context) && BiometricAccess.canUse(context)) {
                    Button(
                        onClick = {
                            BiometricAccess.authenticate(
                                activity = activity,
                                title = title,
                                subtitle = "",
                                onSuccess = onAuthorized,
                                onFailure = { error = it },
                                onUsePin = {},
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                    ) {}
                }
                when (credentialType) {
                    null -> Text("Loading…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    LockCredentialType.Pin -> AnonIncogPinKeypad(
                        filled = digits.length,
                        keypad = keys,
                        enabled = !busy,
                        onDigit = { digit ->
                            if (digits.length < 6) {
                                // For example, the sixth tap brings the length to 6 and starts
                                // verification, and further taps fail the length check.
                                digits += digit
                                if (digits.length == 6) verifyPin(digits)
                            }
                        },
                        onDelete = {
                            if (digits.isNotEmpty()) digits = digits.dropLast(1)
                        },
                    )
                    LockCredentialType.Pattern -> TraceFreePatternGrid(
                        enabled = !busy,
                        onPatternComplete = { pattern -> verifyPattern(pattern) },
                    )
                }
                // The message stays on screen until a later failure replaces it, because nothing
                // here clears it.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
