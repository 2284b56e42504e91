/*
 * Compose screens for the phone's own registered devices and for a contact's devices.
 * MyDevicesScreen collects the device list, the current installation and a status message from its
 * view model, and keeps dialog visibility and typed text in remembered local state; the dialogs
 * call the model to rename or reset. ContactDevicesScreen lists devices keyed by id, and a
 * non-null pending device opens a dialog whose confirm button marks it Trusted. The extension
 * turns a RemoteResult into the text shown to the user.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.model.TrustedDevice
import com.evterio.comm.domain.repository.RemoteResult

@Composable
fun MyDevicesScreen(nav: NavController, model: MyDevicesViewModel = hiltViewModel()) {
    val devices by model.devices.collectAsState()
    // When current is null, no device matches, so no entry is labelled as this phone and no Rename
    // button appears.
    val current by model.current.collectAsState()
    val message by model.message.collectAsState()
    // These flags and texts use remember, not rememberSaveable, so they survive recomposition but
    // reset on a configuration change.
    var showRename by remember { mutableStateOf(false) }
    var showReset by remember { mutableStateOf(false) }
    var confirmationText by remember { mutableStateOf("") }
    var rename by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().imePadding().navigationBarsPadding().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start
    ) {
        Text("MY DEVICES", style = MaterialTheme.typography.headlineMedium)
        // An empty list is shown as still connecting, not as having no devices.
        if (devices.isEmpty()) Text(
            "Connecting to registered devices…",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        devices.forEach { device ->
            val selected = device.id == current?.deviceId
            Card {
                // The selected entry gets a suffix, e.g. id "a7" becomes "a7 (this phone)".
                Text(if (selected) "${device.id} (this phone)" else device.id)
                // Only the current phone can be renamed
                if (selected) TextButton({ rename = ""; showRename = true }) { Text("Rename") }
            }
        }
        OutlinedButton({
            // The field is cleared on every opening, so "RESET" typed earlier cannot leave the
            // Reset button already enabled.
            confirmationText = ""; showReset = true
        }, Modifier.fillMaxWidth()) { Text("RESET THIS PHONE") }
        message?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
    }
    // Save sends whatever the field holds, possibly an empty string, because the field is cleared
    // each time the dialog opens.
    if (showRename) AlertDialog(
        { showRename = false },
        { Button({ model.rename(rename); showRename = false }) { Text("Save") } },
        dismissButton = {
            TextButton({ showRename = false }) {
                Text("Cancel")
            }
        },
        title = { Text("Rename current") },
        text = { OutlinedTextField(rename, { rename = it }, singleLine = true) })
    // The match is exact and case-sensitive: "reset" or "RESET " keeps the button disabled.
    // Dismissing or cancelling only hides the dialog.
    if (showReset) AlertDialog(
        { showReset = false },
        {
            // Reset is allowed only after typing the confirmation word
            Button(
                { model.resetInstallation(); showReset = false },
                enabled = confirmationText == "RESET"
            ) { Text("Reset") }
        },
        dismissButton = {
            TextButton({ showReset = false }) {
                Text("Cancel")
            }
        },
        title = { Text("Reset this phone?") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Local identity and device registration will be replaced. Type RESET to continue.")
                OutlinedTextField(confirmationText, { confirmationText = it }, singleLine = true)
            }
        })
}

@Composable
fun ContactDevicesScreen(nav: NavController, model: ContactDevicesViewModel = hiltViewModel()) {
    val devices by model.devices.collectAsState()
    val message by model.message.collectAsState()
    // Holds the device whose verify dialog is open; null means no dialog.
    var verifying by remember { mutableStateOf<TrustedDevice?>(null) }
    LazyColumn(
        Modifier.fillMaxSize().imePadding().navigationBarsPadding()
            .padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { Text("CONTACT DEVICES", style = MaterialTheme.typography.headlineMedium) }
        // The header, the optional empty-state row, the device rows and the optional message are
        // each separate lazy items. The device rows are keyed by id, so ids must be unique within
        // the list.
        if (devices.isEmpty()) item {
            Text("No contact devices yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }; items(devices, key = { it.id }) { device ->
        Card {
            Text(device.id)
            TextButton({ verifying = device }) { Text("Verify") }
        }
    }; message?.let { item { Text(it, color = MaterialTheme.colorScheme.secondary) } }
    }
    // The fingerprint is shown in groups of four joined by colons, e.g. "a1b2c3d4e5" becomes
    // "a1b2:c3d4:e5".
    verifying?.let { device ->
        AlertDialog(
            { verifying = null }, {
                Button(
                    {
                        // The dialog closes right after the call, without waiting for the result.
                        // Cancel closes it without changing any status.
                        model.status(
                            device.id,
                            TrustStatus.Trusted
                        ); verifying = null
                    }) { Text("Trust") }
            }, dismissButton = { TextButton({ verifying = null }) { Text("Cancel") } },
            title = { Text("Verify device") },
            text = { Text(device.keyFingerprint.chunked(4).joinToString(":")) })
    }
}

/**
 * Success always maps to the fixed text "Updated", and Failure maps to its own message. The when
 * has no else branch, so a new RemoteResult subtype would make it non-exhaustive and stop it from
 * compiling.
 */
internal fun RemoteResult<*>.message(): String = when (this) {
    is RemoteResult.Success -> "Updated"; is RemoteResult.Failure -> message
}
