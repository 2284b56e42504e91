/*
 * Shows a forced lock-reset screen where the user picks a lock method and then enters either a PIN
 * twice or a pattern. ForceNewLockViewModel owns the selected method, busy flag, error, first
 * pattern and completion flag, and the screen only renders that state. The two PIN text fields are
 * the only state kept locally. The screen calls initialize with the preferred method and calls
 * onComplete once the view model reports completion. While the view model is busy, every input is
 * disabled and a spinner is shown.
 */
package com.evterio.comm.feature.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.evterio.comm.core.design.Danger
import com.evterio.comm.domain.model.LockCredentialType
import com.evterio.comm.domain.model.LockMethod

@Composable
fun ForceNewLockScreen(preferredMethod: String?, onComplete: () -> Unit, vm: ForceNewLockViewModel = hiltViewModel()) {
    val state by vm.state.collectAsState()
    var pin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    // Keyed on preferredMethod, so initialize runs on first composition and again only if that
    // argument changes, not on every recomposition.
    LaunchedEffect(preferredMethod) { vm.initialize(preferredMethod) }
    // Keyed on the completion flag, so the effect restarts only when the flag changes and calls
    // onComplete when it becomes true.
    LaunchedEffect(state.complete) { if (state.complete) onComplete() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("CREATE NEW CODE OR PATTERN", style = MaterialTheme.typography.headlineSmall)
        Text(
            "This replaces only the local app lock. Your account, chats, trusted devices and encryption keys stay intact.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Adds one row per enum entry, in declaration order. Tapping the row and tapping the radio
        // button both call select, so either target changes the method.
        LockMethod.entries.forEach { method ->
            Row(
                Modifier.fillMaxWidth().clickable(enabled = !state.busy) { vm.select(method) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                RadioButton(
                    selected = state.method == method,
                    onClick = { vm.select(method) },
                    enabled = !state.busy
                )
                Text(method.label)
            }
        }
        HorizontalDivider()
        // A Pin credential type shows the PIN fields, and every other credential type falls
        // through to the pattern grid. The pin strings are not keyed to the method, so typed
        // digits survive switching methods.
        if (state.method.credentialType == LockCredentialType.Pin) {
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it.filter(Char::isDigit).take(6) },
                label = { Text("6-digit lock code") },
                singleLine = true,
                enabled = !state.busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = confirmPin,
                onValueChange = { confirmPin = it.filter(Char::isDigit).take(6) },
                label = { Text("Repeat lock code") },
                singleLine = true,
                enabled = !state.busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth()
            )
            // Both raw strings go to createPin, and this screen does no match or length check
            // before sending them.
            Button(
                onClick = { vm.createPin(pin, confirmPin) },
                enabled = !state.busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text("CREATE NEW LOCK") }
        } else {
            // A null firstPattern means the user is on the first draw. Once the view model stores
            // a first pattern, the prompt asks for the repeat.
            Text(if (state.firstPattern == null) "Draw a pattern using at least four dots" else "Draw the same pattern again")
            // Each completed pattern goes straight to patternEntered. The grid is disabled while
            // busy, so no second pattern arrives mid-operation.
            TraceFreePatternGrid(enabled = !state.busy, onPatternComplete = vm::patternEntered)
            Text(
                "Selected dots react briefly. No connecting lines or trace are drawn.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The error line appears below the controls only while the view model holds a non-null
        // message.
        state.error?.let { Text(it, color = Danger) }
        if (state.busy) CircularProgressIndicator(Modifier.size(26.dp))
    }
}
