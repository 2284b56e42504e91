/*
 * Shows a black screen with only the app icon until it is tapped, then the unlock surface: a PIN
 * keypad or trace-free pattern grid picked from the view model's lock method, an optional
 * biometric button, and a recovery dialog. Digits, patterns, recovery logins, temporary codes and
 * biometric success callbacks are all forwarded to AuthViewModel, and the screen redraws from its
 * state flow. When that state reports unlocked, an effect invokes onUnlocked. Local flags and
 * recovery inputs are held with rememberSaveable, so they survive activity recreation.
 */
package com.evterio.comm.feature.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import com.evterio.comm.R
import com.evterio.comm.core.design.Danger
import com.evterio.comm.core.design.Neon
import com.evterio.comm.core.security.BiometricAccess
import com.evterio.comm.domain.model.LockCredentialType
import kotlinx.coroutines.delay

/**
 * PIN or trace-free pattern entry. Calls [onUnlocked] once
 * [AuthUiState.unlocked] is set.
 */
@Composable
fun UnlockScreen(
    onUnlocked: () -> Unit,
    vm: AuthViewModel = hiltViewModel(),
) {
    // The keypad layout comes from a separate flow and is passed to AnonIncogPinKeypad beside the
    // entered-digit count from state.
    val state by vm.state.collectAsState()
    val keypad by vm.keypad.collectAsState()
    val context = LocalContext.current
    // If the context is not a FragmentActivity this is null, so biometricForLock is false and no
    // biometric button or automatic prompt appears.
    val activity = context as? FragmentActivity

    // Biometrics are offered only when the user has enabled them and the device can use them, and
    // the value is recomputed on each recomposition.
    val biometricForLock = activity != null && BiometricAccess.isEnabled(context) && BiometricAccess.canUse(context)
    // Saved across recreation so the automatic prompt is shown at most once, even after rotation.
    var biometricAttempted by rememberSaveable { mutableStateOf(false) }
    var recoveryOpen by rememberSaveable { mutableStateOf(false) }
    var recoveryIdentifier by rememberSaveable { mutableStateOf("") }
    var recoveryPassword by rememberSaveable { mutableStateOf("") }
    var temporaryCode by rememberSaveable { mutableStateOf("") }
    var revealUnlock by rememberSaveable { mutableStateOf(false) }

    // Keyed on the unlocked flag, so onUnlocked runs when the flag becomes true, or at once if it
    // is already true on first composition.
    LaunchedEffect(state.unlocked) { if (state.unlocked) onUnlocked() }
    // Restarts whenever reveal or biometric availability changes. The flag is set before the 250
    // ms wait, so a restart cannot open a second automatic prompt.
    LaunchedEffect(biometricForLock, revealUnlock) {
        if (revealUnlock && biometricForLock && !biometricAttempted) {
            biometricAttempted = true
            delay(250)
            // biometricForLock being true means activity is non-null here.
            activity.requestBiometric(vm)
        }
    }

    // Only the app icon is shown until it is tapped.
    if (!revealUnlock) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // Tapping the icon is the only way to reveal the unlock controls, and the saved flag
            // keeps them revealed after recreation.
            Image(
                painter = painterResource(R.drawable.anonincog_comms_icon),
                contentDescription = "Unlock",
                modifier = Modifier.size(160.dp).clickable { revealUnlock = true },
            )
        }
        // Nothing below composes while hidden, including the recovery dialog, even if recoveryOpen
        // is saved as true.
        return
    }

    if (recoveryOpen) {
        // Outside taps or back cannot close the dialog while a recovery request is in flight, and
        // closing it also clears any recovery error.
        AlertDialog(
            onDismissRequest = {
                if (!state.recoverySubmitting) {
                    recoveryOpen = false
                    vm.clearRecoveryError()
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(
                    onClick = {
                        recoveryOpen = false
                        vm.clearRecoveryError()
                    },
                    enabled = !state.recoverySubmitting,
                ) { Text("Cancel") }
            },
            title = { Text("Recover access") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        "Verify your identity. The old local lock is never revealed; you will create a new PIN or pattern.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // This button calls biometricRecovery instead of biometricUnlock, so a
                    // successful scan authorizes replacing the lock rather than unlocking.
                    if (biometricForLock) {
                        FilledTonalButton(
                            onClick = { activity.requestBiometric(vm, authorizeRecovery = true) },
                            enabled = !state.recoverySubmitting,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Use biometrics") }
                        HorizontalDivider()
                    }
                    Text("ANONINCOG ACCOUNT", color = MaterialTheme.colorScheme.primary)
                    // Each edit clears the recovery error, so a stale message disappears as soon
                    // as the user retypes.
                    OutlinedTextField(
                        value = recoveryIdentifier,
                        onValueChange = {
                            recoveryIdentifier = it
                            vm.clearRecoveryError()
                        },
                        enabled = !state.recoverySubmitting,
                        label = { Text("Account") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = recoveryPassword,
                        onValueChange = {
                            recoveryPassword = it
                            vm.clearRecoveryError()
                        },
                        enabled = !state.recoverySubmitting,
                        label = { Text("Password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The raw identifier and password go to the view model without local checks.
                    // Only the submitting flag disables the button.
                    Button(
                        onClick = { vm.recoverAccount(recoveryIdentifier, recoveryPassword) },
                        enabled = !state.recoverySubmitting,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Recover") }
                    HorizontalDivider()
                    Text("ADMIN TEMPORARY CODE", color = MaterialTheme.colorScheme.primary)
                    // Non-digits are dropped and input is capped at six. For example, pasting
                    // "12-34 567" stores "123456".
                    OutlinedTextField(
                        value = temporaryCode,
                        onValueChange = {
                            temporaryCode = it.filter(Char::isDigit).take(6)
                            vm.clearRecoveryError()
                        },
                        enabled = !state.recoverySubmitting,
                        label = { Text("Temporary code") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Enabled only at exactly six digits, which the filter above makes the maximum
                    // length.
                    Button(
                        onClick = { vm.redeemTemporaryCode(temporaryCode) },
                        enabled = temporaryCode.length == 6 && !state.recoverySubmitting,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Redeem") }
                    // The same recoveryError also appears on the main screen when errors is above
                    // zero.
                    state.recoveryError?.let {
                        Text(it, color = Danger, style = MaterialTheme.typography.bodySmall)
                    }
                    if (state.recoverySubmitting) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            },
        )
    }

    // maxHeight sets the column's minimum height to the viewport, so Arrangement.Center centres
    // content that fits, and verticalScroll lets taller content scroll.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = maxHeight)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                "ANONINCOG // COMMS",
                color = Neon,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.height(12.dp))
            // Any credential type other than Pattern gets the PIN keypad below.
            if (state.lockMethod.credentialType == LockCredentialType.Pattern) {
                Text(
                    "Draw your private pattern",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (biometricForLock) {
                Spacer(Modifier.height(14.dp))
                FilledTonalButton(
                    onClick = { activity.requestBiometric(vm) },
                    enabled = !state.submitting,
                ) { Text("Biometric") }
            }
            Spacer(Modifier.height(16.dp))
            if (state.lockMethod.credentialType == LockCredentialType.Pattern) {
                // Completed patterns go to submitPattern, and the grid is disabled while a
                // submission is running.
                TraceFreePatternGrid(
                    enabled = !state.submitting,
                    onPatternComplete = vm::submitPattern,
                )
                Text(
                    text = "No trace lines are shown",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Only the number of entered digits is passed in, for the fill indicator, never
                // the digits themselves.
                AnonIncogPinKeypad(
                    filled = state.digits.length,
                    keypad = keypad,
                    enabled = !state.submitting,
                    onDigit = vm::digit,
                    onDelete = vm::delete,
                )
            }
            // recoveryError takes precedence over the generic message. With a pattern lock, one
            // failure and no recovery error, this shows "INCORRECT PATTERN".
            if (state.errors > 0) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = state.recoveryError
                        ?: "INCORRECT ${if (state.lockMethod.credentialType == LockCredentialType.Pattern) "PATTERN" else "CODE"}",
                    color = Danger,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(8.dp))
            // The error is cleared before the dialog opens, so it starts without a message from an
            // earlier attempt.
            TextButton(
                onClick = {
                    vm.clearRecoveryError()
                    recoveryOpen = true
                },
                enabled = !state.submitting,
            ) {
                Text("Forgot?")
            }
            if (state.submitting) {
                Spacer(Modifier.height(12.dp))
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
        }
    }
}

/**
 * The nullable receiver lets callers pass activity directly. It returns without a prompt when
 * null. Success routes to biometricRecovery or biometricUnlock according to authorizeRecovery. The
 * failure and use-PIN callbacks do nothing, so the user stays on this screen and can enter the PIN
 * or pattern.
 */
private fun FragmentActivity?.requestBiometric(
    model: AuthViewModel,
    authorizeRecovery: Boolean = false,
) {
    val activity = this ?: return
    BiometricAccess.authenticate(
        activity = activity,
        title = if (authorizeRecovery) "Authorize lock replacement" else "Unlock AnonIncog Comms",
        subtitle = "",
        onSuccess = if (authorizeRecovery) model::biometricRecovery else model::biometricUnlock,
        onFailure = {},
        onUsePin = {},
    )
}
