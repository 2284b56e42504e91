/*
 * Renders a single sign-in and account-creation form that reads its messages, busy flag and
 * recovery flag from the view model's `ui` flow and the backend status from `authState`. Field
 * values and the chosen mode live in saveable local state. They are handed to the view model only
 * when a button is pressed, and each button stays disabled until its own length and "@" checks
 * pass. Every text field uses a shared modifier that scrolls it into view when focused.
 * `defaultAccountIdentity` separately derives an upper-case handle and a readable name from an
 * email's local part.
 */
package com.evterio.comm.feature.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.evterio.comm.R
import com.evterio.comm.core.design.Ink
import com.evterio.comm.core.design.Panel
import com.evterio.comm.domain.model.SupabaseAuthState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Module-wide fixed set of four email addresses; as a Set it gives constant-time membership
 * checks.
 */
internal val trustedAdminEmails = setOf(
    "admin.one@mail.example",
    "admin.two@mail.example",
    "admin.three@mail.example",
    "admin.four@mail.example",
)

/**
 * Returns (handle, readable name) from the text before the first "@", or from the whole string
 * when there is no "@".
 */
internal fun defaultAccountIdentity(email: String): Pair<String, String> {
    // A blank local part (for example "@host" or "  @host") falls back to "anonincog", giving
    // handle "ANONINCOG" and name "Anonincog".
    val local = email.substringBefore("@").ifBlank { "anonincog" }
    // Keeps Unicode letters and digits only and upper-cases them. Fewer than 3 survivors get an
    // "AI" prefix, then the result is cut to 24 characters. "a@x" gives "AIA". "john.doe@x" gives
    // "JOHNDOE". "._@x" keeps nothing and yields just "AI", which is 2 characters.
    val cleanHandle = local
        .filter { it.isLetterOrDigit() }
        .uppercase()
        .let { if (it.length >= 3) it else "AI${it}" }
        .take(24)
    // Dots and underscores become spaces and only the first character is capitalised. "john.doe"
    // gives "John doe". "._" trims to empty and falls back to "AnonIncog User".
    val readableName = local
        .replace('.', ' ')
        .replace('_', ' ')
        .trim()
        .replaceFirstChar { it.uppercase() }
        .ifBlank { "AnonIncog User" }
    return cleanHandle to readableName
}

/**
 * The view model comes from Hilt by default, so it is scoped to the current navigation entry
 * unless a caller passes one in.
 */
@Composable
fun InRangeAccountScreen(model: InRangeAccountViewModel = hiltViewModel()) {
    // Both flows are collected as Compose state, so every emission recomposes the form with fresh
    // messages, busy flag and backend status.
    val ui by model.ui.collectAsState()
    val state by model.authState.collectAsState()
    // rememberSaveable keeps mode and all typed values across configuration changes and process
    // recreation, not just recomposition.
    var mode by rememberSaveable { mutableStateOf(AccountMode.SignIn) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var accountId by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }
    var showPassword by rememberSaveable { mutableStateOf(false) }

    val focusManager = LocalFocusManager.current
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // One requester per field, each remembered so the same instance stays attached to its field
    // across recompositions.
    val displayNameRequester = remember { BringIntoViewRequester() }
    val accountIdRequester = remember { BringIntoViewRequester() }
    val emailRequester = remember { BringIntoViewRequester() }
    val passwordRequester = remember { BringIntoViewRequester() }

    // imePadding shrinks the box while the keyboard is open, so the scrolling column has room to
    // bring a focused field above it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Ink, Panel, Ink)))
            .imePadding()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Background, border and padding come after verticalScroll, so the rounded panel wraps the
        // full content height and moves with the scroll.
        Column(
            modifier = Modifier.fillMaxWidth()
                .verticalScroll(scroll)
                .background(Panel, RoundedCornerShape(26.dp))
                .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = .55f), RoundedCornerShape(26.dp))
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.anonincog_comms_logo),
                contentDescription = "AnonIncog Comms logo",
                modifier = Modifier.fillMaxWidth().height(92.dp),
                contentScale = ContentScale.Fit,
            )
            Text("ANONINCOG ACCOUNT", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Black)
            Text("Existing sessions open automatically. Sign in once on a new phone.", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row between the two chips. Single-line, non-wrapping
                // labels keep both chips the same height.
                FilterChip(
                    selected = mode == AccountMode.SignIn,
                    onClick = { mode = AccountMode.SignIn; model.clearMessage() },
                    label = {
                        Text(
                            "SIGN IN",
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            softWrap = false,
                        )
                    },
                    modifier = Modifier.weight(1f),
                )
                FilterChip(
                    selected = mode == AccountMode.CreateAccount,
                    onClick = { mode = AccountMode.CreateAccount; model.clearMessage() },
                    label = {
                        Text(
                            "CREATE",
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            softWrap = false,
                        )
                    },
                    modifier = Modifier.weight(1f),
                )
            }

            ui.error?.let { Text(it, color = MaterialTheme.colorScheme.secondary, textAlign = TextAlign.Center) }
            ui.success?.let { Text(it, color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.Center) }

            // The backend-not-configured notice appears only when no `ui.error` is showing, so two
            // error lines never stack.
            if (ui.error == null && state.state == SupabaseAuthState.BackendNotConfigured) {
                Text(state.lastError ?: "Connection setup is incomplete", color = MaterialTheme.colorScheme.secondary, textAlign = TextAlign.Center)
            }

            // Display name and account ID exist only in create mode. Their values stay in saved
            // state while hidden.
            if (mode == AccountMode.CreateAccount) {
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    label = { Text("Display name") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .keepAboveKeyboard(scope, displayNameRequester),
                )
                OutlinedTextField(
                    value = accountId,
                    onValueChange = { accountId = it.take(24) },
                    label = { Text("Account ID") },
                    supportingText = { Text("3 to 24 characters") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .keepAboveKeyboard(scope, accountIdRequester),
                )
            }

            OutlinedTextField(
                value = email,
                onValueChange = { email = it.trimStart() },
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier
                    .fillMaxWidth()
                    .keepAboveKeyboard(scope, emailRequester),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    TextButton(onClick = { showPassword = !showPassword }) {
                        Text(if (showPassword) "HIDE" else "SHOW")
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .keepAboveKeyboard(scope, passwordRequester),
            )

            // Sign-in needs an "@" and at least 6 password characters. Create needs 8, plus an
            // account ID of 3 to 24 characters after trimming. For example, create mode with ID "
            // ab " trims to 2 characters and stays disabled. Any busy state disables it in both
            // modes.
            Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = !ui.busy && email.contains("@") && password.length >= (if (mode == AccountMode.SignIn) 6 else 8) &&
                    (mode == AccountMode.SignIn || accountId.trim().length in 3..24),
                onClick = {
                    focusManager.clearFocus()
                    if (mode == AccountMode.SignIn) model.signIn(email, password) else model.createAccount(email, password, accountId, displayName)
                },
            ) {
                Text(if (mode == AccountMode.SignIn) "SIGN IN" else "CREATE ANONINCOG ACCOUNT")
            }

            // The recovery card shows only in sign-in mode and only after the view model sets
            // `recoveryAvailable`.
            if (mode == AccountMode.SignIn && ui.recoveryAvailable) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("ACCOUNT ACCESS RECOVERY", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        Text(
                            "Your earlier app password may not exist in the AnonIncog account yet. This can set up the email once or send a secure access link.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Button(
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !ui.busy && email.contains("@") && password.length >= 8,
                            onClick = {
                                focusManager.clearFocus()
                                model.setupOrRecover(email, password)
                            },
                        ) {
                            Text("RECOVERY OPTIONS")
                        }
                    }
                }
            }

            if (mode == AccountMode.SignIn) {
                // The link button needs only an "@" in the email. The password field is ignored
                // for this action.
                TextButton(
                    enabled = !ui.busy && email.contains("@"),
                    onClick = {
                        focusManager.clearFocus()
                        model.emailSignInLink(email)
                    },
                ) {
                    Text("EMAIL ME A SIGN-IN LINK ONLY")
                }
            }

            // The spinner is shown only while `ui.busy` is true, the same flag that disables every
            // action button above.
            if (ui.busy) CircularProgressIndicator(modifier = Modifier.size(28.dp))
            Text("Your AnonIncog Comms account and Padlock Core protect separate parts of the app.", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
            // Trailing space keeps the last line of text clear of the panel's bottom edge when
            // fully scrolled.
            Spacer(Modifier.height(18.dp))
        }
    }
}

// Scrolls the field into view once it gains focus, after a short wait for the keyboard to open.
private fun Modifier.keepAboveKeyboard(
    scope: CoroutineScope,
    requester: BringIntoViewRequester,
): Modifier = this
    .bringIntoViewRequester(requester)
    .onFocusChanged { focusState ->
        if (focusState.isFocused) {
            // The coroutine runs in the composition's scope, so it is cancelled if the screen
            // leaves composition during the wait. Every focus gain starts a new one, and losing
            // focus starts none.
            scope.launch {
                delay(120)
                requester.bringIntoView()
            }
        }
    }
