/*
 * Shows a protected chat channel behind an unlock gate, then shows the chat once the gate clears.
 * While entryModel reports that the gate is required, it renders ProtectedChatGate. There, a
 * six-digit code typed on a shuffled keypad, or an opt-in biometric prompt, is passed to
 * ChatViewModel's unlock calls. Once the gate is no longer required, it drops the gate, hands off
 * to DecoyAwareChatScreen and keeps visibilityVm told whether the chat is really on screen.
 */
package com.evterio.comm.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.fragment.app.FragmentActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavController
import com.evterio.comm.core.design.LocalTacticalMode
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.panic.PanicModeStore
import com.evterio.comm.core.security.BiometricAccess
import com.evterio.comm.domain.model.ChannelType

@Composable
fun ChatScreenWithCalls(
    nav: NavController,
    channelKey: String? = null,
    model: ChatViewModel = hiltViewModel(),
    visibilityVm: ChatVisibilityViewModel = hiltViewModel(),
    entryModel: ProtectedChatEntryViewModel = hiltViewModel(),
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val protectedAccess by model.protectedAccess.collectAsState()
    val gateRequired by entryModel.gateRequired.collectAsState()

    val channelState by model.channelState.collectAsState()
    val contact by model.contact.collectAsState()
    val privacyHidden by model.privacyHidden.collectAsState()
    val passwordSubmitting by model.padlockSubmitting.collectAsState()
    val passwordError by model.padlockError.collectAsState()
    val context = LocalContext.current
    // The biometric prompt below is launched from this activity, so the cast assumes the hosting
    // activity is a FragmentActivity.
    val activity = context as FragmentActivity
    val panicFlow = remember(activity) { PanicModeStore.get(context).state }
    val panicState by panicFlow.collectAsState()
    val tacticalMode = LocalTacticalMode.current

    // Keying on channelId resets the typed code when the channel changes. rememberSaveable keeps
    // the code across configuration changes, while the keypad order below uses plain remember and
    // reshuffles on recreation.
    var password by rememberSaveable(model.channelId) { mutableStateOf("") }
    var keypadDigits by remember(model.channelId) { mutableStateOf((0..9).shuffled()) }
    var biometricError by rememberSaveable(model.channelId) { mutableStateOf<String?>(null) }
    // When an unlock attempt reports an error, the typed code is cleared and the keypad
    // reshuffled. The effect restarts only when the error value changes, so an equal error
    // reported twice in a row does not run it again.
    LaunchedEffect(passwordError) {
        if (passwordError != null) {
            password = ""
            keypadDigits = (0..9).shuffled()
        }
    }

    if (gateRequired) {
        val channel = (channelState as? ChatChannelState.Available)?.channel
        // Direct channels are titled from the contact's primary identity, falling back to a short
        // id of the remote contact id (empty if absent). Other channels use their name. When the
        // channel state is not Available, this yields null and the gate shows "Protected channel".
        val displayName = if (channel?.type == ChannelType.Direct) {
            contact?.let(ContactIdentity::primary)
                ?: ContactIdentity.shortId(channel.remoteContactId.orEmpty())
        } else {
            channel?.name
        }
        // If the device has a usable biometric AND the user opted in to
        // biometric unlock, we show a fingerprint button.
        // Computed once per channel.
        val biometricAvailable = remember(model.channelId) {
            BiometricAccess.isEnabled(context) &&
                BiometricAccess.canUse(context)
        }
        // Biometric unlock is opt-in; on success it unlocks the channel via
        // [ChatViewModel.unlockProtectedChannelBiometric].
        val requestBiometric: () -> Unit = remember(activity, displayName, model) {
            {
                // Clears the message from any earlier failed attempt before a new prompt is shown.
                biometricError = null
                // The system prompt counts as external activity: mark it before
                // the prompt appears and clear it on every outcome (success,
                // error, or user-cancel).
                model.beginExternalActivity()
                BiometricAccess.authenticate(
                    activity = activity,
                    title = "Unlock ${displayName ?: "protected chat"}",
                    subtitle = "Authenticate to reveal this conversation",
                    onSuccess = {
                        model.completeExternalActivity()
                        model.unlockProtectedChannelBiometric()
                    },
                    onFailure = {
                        model.completeExternalActivity()
                        biometricError = it
                    },
                    onUsePin = {
                        model.completeExternalActivity()
                        biometricError = null
                    },
                )
            }
        }
        val goBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Keyed on password so the lambda appends to the current value. Example: with "12345"
        // typed, pressing 7 gives "123457", which reaches six digits and submits it. Later presses
        // are ignored until the error effect clears the code, and all presses are ignored while a
        // submission is in flight.
        val keypadDigit: (Int) -> Unit = remember(passwordSubmitting, password, model) {
            { digit ->
                if (!passwordSubmitting && password.length < 6) {
                    password += digit
                    if (password.length == 6) model.unlockProtectedChannel(password)
                }
            }
        }
        // Deleting from an empty code leaves it empty, because dropLast on an empty string returns
        // an empty string.
        val keypadDelete: () -> Unit = remember(passwordSubmitting, password) {
            { if (!passwordSubmitting) password = password.dropLast(1) }
        }
        ProtectedChatGate(
            channelName = displayName ?: "Protected channel",
            digits = password,
            loading = passwordSubmitting,
            error = passwordError,
            keypad = keypadDigits,
            showBiometric = biometricAvailable,
            biometricError = biometricError,
            onBiometric = requestBiometric,
            onBack = goBack,
            onDigit = keypadDigit,
            onDelete = keypadDelete,
        )
        // The early return means the visibility effect and the chat screen never compose while the
        // gate is shown.
        return
    }

    // Rerun whenever access changes. protectedAccess is true while the chat is still locked, so the
    // chat counts as visible only while access is granted and the screen is at least RESUMED.
    DisposableEffect(lifecycleOwner, protectedAccess) {
        fun reconcile() {
            visibilityVm.setVisible(
                !protectedAccess && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            )
        }
        // Pausing, stopping or destroying the screen always hides the chat. Only a resume
        // re-checks whether access is granted.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> reconcile()
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                Lifecycle.Event.ON_DESTROY,
                -> visibilityVm.setVisible(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Sets visibility from the current state right away instead of waiting for the next
        // lifecycle event.
        reconcile()
        // Runs when the keys change or the screen leaves composition, so a visible flag never
        // outlives this effect.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            visibilityVm.setVisible(false)
        }
    }

    DecoyAwareChatScreen(
        nav,
        channelKey,
        model,
    )
}
