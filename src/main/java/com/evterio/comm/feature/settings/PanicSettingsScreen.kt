/*
 * Renders the settings screen for a lock feature. It reads the view model's state and contact list
 * as Compose state, and every control forwards user actions to view-model methods rather than
 * changing values locally, so the UI redraws only when the view model emits. Turning the lock off
 * is gated: the button only opens a credential dialog, and deactivateAuthorized is called only
 * from that dialog's authorized callback. The only local state is the dialog-visibility flag.
 */
package com.evterio.comm.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.feature.auth.CredentialAuthorizationDialog

@Composable
fun PanicSettingsScreen(
    nav: NavController,
    vm: PanicSettingsViewModel = hiltViewModel(),
) {
    val state by vm.state.collectAsState()
    // Only trusted contacts are offered as recipients.
    val recipients = vm.contacts.collectAsState()
        .value.filter { it.trustStatus == TrustStatus.Trusted }
    // Saved with rememberSaveable so an open authorization dialog stays open across configuration
    // changes such as rotation.
    var showOffAuth by rememberSaveable { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("LOCK", style = MaterialTheme.typography.headlineMedium)

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Enable lock")
            // The switch shows state.enabled as emitted by the view model, so it visibly flips
            // only after setEnabled updates the state flow.
            Switch(checked = state.enabled, onCheckedChange = { vm.setEnabled(it) })
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Status")
            Text(
                when {
                    !state.enabled -> "OFF"
                    state.active -> "ACTIVE"
                    else -> "READY"
                },
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // The turn-off button appears only while the lock is active.
        if (state.active) {
            Button(onClick = { showOffAuth = true }, modifier = Modifier.fillMaxWidth()) {
                Text("TURN OFF LOCK")
            }
        }

        HorizontalDivider()
        Text("RECIPIENTS", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // These buttons bulk-select recipients; which contacts they add is decided inside the
            // view model.
            Button(onClick = { vm.addIce() }, modifier = Modifier.weight(1f)) { Text("ICE") }
            Button(onClick = { vm.addFavorites() }, modifier = Modifier.weight(1f)) { Text("Favorites") }
        }

        if (recipients.isEmpty()) {
            Text("No trusted contacts")
        } else {
            recipients.forEach { c ->
                val checked = state.recipientContactIds.contains(c.id)
                Row(
                    Modifier.fillMaxWidth().clickable { vm.toggle(c) }.padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = checked, onCheckedChange = { vm.toggle(c) })
                    Text(ContactIdentity.primary(c), Modifier.weight(1f))
                }
            }
        }

        HorizontalDivider()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Share last known location", Modifier.weight(1f))
            Switch(checked = state.shareLastKnownLocation, onCheckedChange = { vm.setShareLocation(it) })
        }
    }

    // Placed outside the Column so the dialog is not part of the scrolling layout. Both callbacks
    // clear the flag, and on success it is cleared before deactivateAuthorized runs, so the dialog
    // closes whether or not the view model's state changes.
    if (showOffAuth) {
        CredentialAuthorizationDialog(
            "TURN OFF LOCK",
            false,
            onDismiss = { showOffAuth = false },
            onAuthorized = {
                showOffAuth = false
                vm.deactivateAuthorized()
            },
        )
    }
}
