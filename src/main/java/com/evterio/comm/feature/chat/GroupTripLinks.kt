/*
 * Renders a Compose panel where a signed-in account saves one trip link per account and channel on
 * the device, opens it in an external app, and shares it into group chat only after an explicit
 * checkbox confirmation. GroupTripLinksForChat checks the auth state and the account match, then
 * gives GroupTripLinksPanel a send callback routed through the view model's submitForAccount. The
 * panel loads any saved connection once per store. Input is parsed through GroupTripLinkContract
 * before it is saved. Store, launch and send actions are wrapped in runCatching, so a failure
 * shows as a status line.
 */
package com.evterio.comm.feature.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.*
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

@Composable
fun GroupTripLinksPanel(
    accountId: String,
    channelId: String,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The store and all the state below share the accountId and channelId keys, so switching
    // either one gives a fresh store and clears the draft, the confirmation and the status.
    val store = remember(accountId, channelId) { GroupTripLinkStore(context, accountId, channelId) }
    var connection by remember(accountId, channelId) { mutableStateOf<GroupTripConnection?>(null) }
    var url by remember(accountId, channelId) { mutableStateOf("") }
    var label by remember(accountId, channelId) { mutableStateOf("") }
    var confirmShare by remember(accountId, channelId) { mutableStateOf(false) }
    var status by remember(accountId, channelId) { mutableStateOf<String?>(null) }

    // This reruns only when the store instance changes. A failed load leaves connection null, so
    // the saved-link section stays hidden and only the status explains why.
    LaunchedEffect(store) {
        runCatching { store.load() }
            .onSuccess { connection = it }
            .onFailure { status = "Saved trip connection could not be read." }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("GROUP TRIP", style = MaterialTheme.typography.titleLarge)
        Text(
            "Connect an existing TripTab team or Roam Together trip. This connection stays private " +
                "on this device until you share its link in encrypted group chat.",
        )
        Text(
            "Connecting does not grant trip access, add group members, sync expenses or move " +
                "messages. Each person uses their own trip account or invitation.",
        )

        // This block appears only after a connection is loaded from the store or saved by CONNECT
        // TRIP.
        connection?.let { saved ->
            Text(saved.label, style = MaterialTheme.typography.titleMedium)
            Text(if (saved.kind == "invite") "Invitation link" else "Existing trip link")
            Button(onClick = {
                runCatching {
                    // The stored url is parsed again before launch, so the intent uses whatever
                    // url the contract returns. A parse exception or an ActivityNotFoundException
                    // from startActivity becomes the status message.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(GroupTripLinkContract.parse(saved.url, saved.label).url)),
                    )
                }.onFailure { status = "Trip app could not be opened." }
            }) { Text("Open in trip app") }
            Row(verticalAlignment = Alignment.Top) {
                // The confirmation is reset after a send, a remove and a new connect, so each
                // share needs a fresh check.
                Checkbox(checked = confirmShare, onCheckedChange = { confirmShare = it })
                Text(
                    if (saved.kind == "invite") {
                        "Share this invitation with every group member. Recipients may be able to join the trip."
                    } else {
                        "Share this trip link with this group. Access remains controlled by the trip app."
                    },
                )
            }
            Button(
                enabled = confirmShare,
                onClick = {
                    runCatching {
                        // onSend runs first, so if it throws, the box stays checked and the
                        // success status is not set.
                        onSend(GroupTripLinkContract.message(saved))
                        confirmShare = false
                        status = "Trip link passed to secure chat sender."
                    }.onFailure { status = "Trip link could not be shared." }
                },
            ) { Text("Share in group chat") }
            TextButton(onClick = {
                runCatching {
                    // If remove throws, connection is still set and the saved link stays on
                    // screen.
                    store.remove()
                    connection = null
                    confirmShare = false
                    status = "Local connection removed. Previously shared messages remain."
                }.onFailure { status = "Trip connection could not be removed." }
            }) { Text("Remove local connection") }
        }

        // An edit that would exceed 120 characters is dropped whole, not truncated, so a long
        // paste leaves the field unchanged.
        OutlinedTextField(
            value = label,
            onValueChange = { if (it.length <= 120) label = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Trip name") },
        )
        OutlinedTextField(
            value = url,
            onValueChange = { if (it.length <= 2048) url = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("TripTab web link") },
        )
        // Only a non-blank url is required here. A blank label still reaches parse, which decides
        // whether the pair is accepted.
        Button(
            enabled = url.isNotBlank(),
            onClick = {
                runCatching {
                    // Parsing happens before saving, so rejected input throws before anything is
                    // stored, and its exception message becomes the status.
                    val parsed = GroupTripLinkContract.parse(url, label)
                    store.save(parsed)
                    connection = parsed
                    confirmShare = false
                    status = "Trip connected on this device."
                }.onFailure { status = it.message ?: "Trip could not be connected." }
            },
        ) { Text("CONNECT TRIP") }
        // The status stays until the next action replaces it.
        status?.let { Text(it) }
        TextButton(onClick = onClose) { Text("CLOSE") }
    }
}
@Composable
fun GroupTripLinksForChat(
    channelId: String,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
    viewModel: GroupTripLinkAccountViewModel = hiltViewModel(),
) {
    // Collecting as state recomposes on each auth change, so signing out or switching accounts
    // swaps the panel for the sign-in prompt.
    val auth by viewModel.authState.collectAsState()
    // Only a signed-in, non-anonymous account that matches the current account may open the panel.
    val accountId = auth.remoteUserId
        ?.takeUnless { auth.anonymous || it.isBlank() }
        ?.takeIf { viewModel.currentAccountId() == it }
    // A blank channel id is blocked the same way as a missing account.
    if (accountId == null || channelId.isBlank()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Sign in to open this group's private trip connection.")
            TextButton(onClick = onClose) { Text("CLOSE") }
        }
        return
    }
    // key gives each account and channel pair its own composition subtree, so remembered values
    // from an earlier pair are discarded.
    key(accountId, channelId) {
        // The lambda captures accountId, so sends are submitted for the account that opened the
        // panel. It is rebuilt only when the view model, account or onSend changes.
        val send = remember(viewModel, accountId, onSend) {
            { text: String -> viewModel.submitForAccount(accountId, text, onSend) }
        }
        GroupTripLinksPanel(
            accountId = accountId,
            channelId = channelId,
            onSend = send,
            onClose = onClose,
        )
    }
}
