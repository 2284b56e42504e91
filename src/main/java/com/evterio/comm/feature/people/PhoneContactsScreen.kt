/*
 * Renders a Compose screen that gathers the view model's contact list, loading flag, message and
 * pending invite as state, and shows nothing beyond an explanation and a request button until
 * READ_CONTACTS is granted. Once the permission is granted, either at first composition or through
 * the request callback, it asks the model to refresh. Rows are then filtered locally by the typed
 * query. Pair and Invite taps go straight to the model, which may publish an invite. A
 * LaunchedEffect turns that invite into a share intent and then hands it back through
 * consumeSmsInvite.
 */
package com.evterio.comm.feature.people

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.compose.runtime.LaunchedEffect

// Public download link included in invitations.
const val COMMS_PUBLIC_APK_URL = "https://downloads.example/comms"

/**
 * Lists the device's phone contacts, marks those with a discoverable profile and offers
 * pairing for them or an invitation for everyone else.
 */
@Composable
fun PhoneContactsScreen(nav: NavController, model: PhoneContactsViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val contacts by model.contacts.collectAsState()
    val loading by model.loading.collectAsState()
    val message by model.message.collectAsState()
    val smsInvite by model.smsInvite.collectAsState()
    var query by remember { mutableStateOf("") }

    // The permission is checked once, when this state is first remembered. After that it changes
    // only through the launcher callback, not by re-querying the system on recomposition.
    var permitted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val requestPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permitted = granted
        if (granted) model.refresh()
    }
    // Keyed on permitted, so it runs at first composition when access was already granted, and
    // again whenever the flag changes; a false value does nothing.
    LaunchedEffect(permitted) { if (permitted) model.refresh() }

    // Hands the short-lived pairing code to the system share sheet; the user sends it from their own app.
    LaunchedEffect(smsInvite) {
        // A null invite means nothing is pending, so the effect ends without touching the model.
        val invite = smsInvite ?: return@LaunchedEffect
        val body = "Add me on AnonIncog Comms. Temporary pairing code: ${invite.code} " +
            "(expires in 10 min). Download: $COMMS_PUBLIC_APK_URL"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, body)
        }
        // runCatching swallows a failure to start the chooser, so consumeSmsInvite below runs
        // whether or not the share sheet actually opened.
        runCatching {
            context.startActivity(Intent.createChooser(intent, "Invite to AnonIncog Comms"))
        }
        model.consumeSmsInvite()
    }

    Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("PHONE CONTACTS", style = MaterialTheme.typography.headlineSmall)
        }
        Text(
            "People can only be matched by number if they chose to be discoverable. Matching never adds them automatically — a pairing request is still required.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (!permitted) {
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { requestPermission.launch(Manifest.permission.READ_CONTACTS) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Allow reading contacts") }
            Text("Your address book stays on this device. Only normalized numbers are checked for exact opt-in matches.")
            // Returning from the Column lambda skips the filter field and the list until permitted
            // becomes true.
            return@Column
        }

        // take(80) truncates longer input, such as a long paste, to its first 80 characters rather
        // than rejecting it.
        OutlinedTextField(query, { query = it.take(80) }, modifier = Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Filter") })
        message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        if (loading) CircularProgressIndicator()

        // Recomputed only when contacts or query change. For example, "  ann " trims to "ann" and
        // matches a name like "Joanne" or a callsign containing "ANN". A query of only spaces is
        // blank and shows every contact. Numbers use a plain substring test, so "555" matches a
        // rawNumber of "+1 555 0100" but not "+1 5550100".
        val filtered = remember(contacts, query) {
            val q = query.trim()
            if (q.isBlank()) contacts else contacts.filter {
                it.name.contains(q, ignoreCase = true) ||
                    it.rawNumber.contains(q, ignoreCase = true) ||
                    it.anonProfile?.callsign?.contains(q, ignoreCase = true) == true
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            // LazyColumn requires item keys to be unique and throws on duplicates. Stable keys
            // keep each row's identity when the filter removes or reorders items.
            items(filtered, key = { it.key }) { contact ->
                Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(contact.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(contact.rawNumber, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        contact.anonProfile?.let {
                            // A blank callsign falls back to the profile's displayName, so the
                            // label always shows some handle.
                            val handle = if (it.callsign.isBlank()) it.displayName else it.callsign
                            Text(
                                "AnonIncog · $handle",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The same anonProfile check that adds the label decides the action: a matched
                    // profile offers pairing, and anyone else gets an invite.
                    if (contact.anonProfile != null) {
                        Button(onClick = { model.pair(contact) }) { Text("Pair") }
                    } else {
                        OutlinedButton(onClick = { model.invite(contact) }) { Text("Invite") }
                    }
                }
                HorizontalDivider()
            }
        }
    }
}
