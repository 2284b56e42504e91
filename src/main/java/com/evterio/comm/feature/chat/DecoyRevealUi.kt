/*
 * Shows a dialog styled as a loading notice and, behind it, the credential prompt that must be
 * passed before hidden content is revealed. In FakeCrashCover, a normal tap on either WAIT or
 * CANCEL dismisses the dialog, while holding CANCEL for two seconds calls authenticate instead.
 * DecoyRevealAuthentication then takes a six-digit PIN or a pattern, or offers biometrics, and
 * reports each attempt through callbacks. The caller owns PrivacyRevealState and feeds back the
 * failure count, the error text and the submitting flag, which lock and reset the input here.
 */
package com.evterio.comm.feature.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.evterio.comm.core.security.BiometricAccess
import com.evterio.comm.domain.model.LockCredentialType
import com.evterio.comm.feature.auth.AnonIncogPinKeypad
import com.evterio.comm.feature.auth.TraceFreePatternGrid
import com.evterio.comm.feature.auth.secureScrambledKeypad
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun FakeCrashCover(
    dismiss: () -> Unit,
    authenticate: () -> Unit
) {
    // The hold action sits in the ordinary dismiss slot, so the layout looks like any two-button
    // dialog. A 2,000 ms press on CANCEL calls authenticate, and the release that follows does not
    // also dismiss.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { DialogActionButton("WAIT", dismiss) },
        dismissButton = { HiddenHoldAction("CANCEL", 2_000L, dismiss, authenticate) },
        title = { Text("Waiting for an update") },
        text = { Text("This screen will continue loading shortly.") }
    )
}

@Composable
internal fun DecoyRevealAuthentication(
    credentialType: LockCredentialType,
    state: PrivacyRevealState,
    scrambleKeypad: Boolean,
    allowBiometric: Boolean,
    activity: FragmentActivity,
    dismiss: () -> Unit,
    verifyPin: (String) -> Unit,
    verifyPattern: (String) -> Unit,
    beginExternalActivity: () -> Unit,
    completeExternalActivity: () -> Unit,
    biometricSuccess: () -> Unit
) {
    // Holds the digits typed so far; onDigit caps it at six.
    var pin by remember { mutableStateOf("") }
    // Bumping this counter is the only way, besides a change to scrambleKeypad, to make the
    // remembered keypad be recomputed.
    var keypadEpoch by remember { mutableIntStateOf(0) }
    val keypad = remember(keypadEpoch, scrambleKeypad) {
        // Unscrambled order is 1 through 9 followed by 0, which gives all ten digits in phone-pad
        // order.
        if (scrambleKeypad) secureScrambledKeypad() else (1..9).toList() + 0
    }
    // Reset the entered PIN after a rejected unlock; the keypad is reshuffled
    // only when scrambling is enabled.
    LaunchedEffect(state.failures) {
        // The effect also runs on first composition, and this check stops a count of zero from
        // clearing anything. Because the effect is keyed on the count, each new failure, for
        // example going from 1 to 2, triggers exactly one reset.
        if (state.failures > 0) {
            pin = ""
            if (scrambleKeypad) keypadEpoch += 1
        }
    }
    // This is evaluated on every recomposition, and all three conditions must hold for the
    // biometric button to appear.
    val biometricAvailable = allowBiometric &&
        BiometricAccess.isEnabled(activity) && BiometricAccess.canUse(activity)
    // A back press dismisses the dialog the same way as tapping outside it or pressing CANCEL.
    BackHandler(enabled = true, onBack = { dismiss() })
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = dismiss) { Text("CANCEL") } },
        title = { Text("Continue to reveal") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Any credential type other than Pattern falls through to the PIN keypad.
                if (credentialType == LockCredentialType.Pattern) {
                    TraceFreePatternGrid(
                        enabled = !state.submitting,
                        onPatternComplete = verifyPattern
                    )
                } else {
                    AnonIncogPinKeypad(
                        filled = pin.length,
                        keypad = keypad,
                        enabled = !state.submitting,
                        onDigit = { digit ->
                            if (pin.length < 6 && !state.submitting) {
                                // Digits are ignored once six have been entered or while a check
                                // is running.
                                pin += digit
                                // Verification fires once, on the sixth digit: "12345" plus "6"
                                // sends "123456". The pin is not cleared here, only after a
                                // failure through the effect above.
                                if (pin.length == 6) verifyPin(pin)
                            }
                        },
                        onDelete = {
                            if (pin.isNotEmpty() && !state.submitting) pin = pin.dropLast(1)
                        }
                    )
                }
                if (biometricAvailable) {
                    // beginExternalActivity opens a bracket around the system prompt. Each of the
                    // three outcomes calls completeExternalActivity so the pair stays balanced,
                    // and only onSuccess goes on to biometricSuccess.
                    TextButton(
                        onClick = {
                            beginExternalActivity()
                            BiometricAccess.authenticate(
                                activity = activity,
                                title = "Unlock AnonIncog Comms",
                                subtitle = "",
                                onSuccess = {
                                    completeExternalActivity()
                                    biometricSuccess()
                                },
                                onFailure = { completeExternalActivity() },
                                onUsePin = { completeExternalActivity() }
                            )
                        },
                        enabled = !state.submitting
                    ) { Text("UNLOCK WITH BIOMETRICS") }
                }
                // Shows the caller-supplied error beneath the input while it is non-null.
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (state.submitting) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        }
    )
}

@Composable
private fun DialogActionButton(text: String, onClick: () -> Unit) {
    // A plain clickable box sized like a dialog button, at least 48 dp high and 76 dp wide, so it
    // matches HiddenHoldAction next to it.
    Box(
        modifier = Modifier
            .height(48.dp)
            .widthIn(min = 76.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun HiddenHoldAction(
    text: String,
    holdMillis: Long,
    tap: () -> Unit,
    hold: () -> Unit
) {
    Box(
        modifier = Modifier
            .height(48.dp)
            .widthIn(min = 76.dp)
            .pointerInput(holdMillis) {
                // coroutineScope provides the scope in which the timer is launched alongside the
                // gesture loop.
                coroutineScope {
                    awaitEachGesture {
                        // With requireUnconsumed = false, the press is still tracked even if
                        // another handler has already consumed the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        var held = false
                        // Pressing for holdMillis silently triggers hold;
                        // a shorter press counts as an ordinary tap.
                        val timer = launch {
                            delay(holdMillis)
                            held = true
                            hold()
                        }
                        var event = awaitPointerEvent()
                        while (true) {
                            val down = event.changes.any { it.pressed }
                            // Once the hold has fired, every later event is consumed so other
                            // handlers do not treat the release as a click.
                            if (held) event.changes.forEach { it.consume() }
                            if (!down) {
                                // Released: stop the timer and treat it as a tap
                                // unless the hold already fired.
                                timer.cancel()
                                // With 2,000 ms, a release at 500 ms cancels the timer and taps. A
                                // release at 2,500 ms finds held already true, so it only ends the
                                // gesture.
                                if (!held) tap()
                                break
                            }
                            event = awaitPointerEvent()
                        }
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
    }
}
