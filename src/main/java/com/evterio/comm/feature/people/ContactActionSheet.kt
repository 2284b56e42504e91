/*
 * Shows a bottom sheet of actions for one in-range contact, with two confirmation dialogs for
 * renaming and removing it. The sheet reads the contact's display names, favorite, ICE and trust
 * status to pick button labels and decide which buttons appear. Every action goes back to the
 * caller through a callback, and the caller decides what changes. Two local flags open the rename
 * and remove dialogs, which are composed beside the sheet rather than inside it.
 */
package com.evterio.comm.feature.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.TrustStatus

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactActionSheet(
    contact: InRangeContact,
    onDismiss: () -> Unit,
    onChat: () -> Unit,
    onRename: (String) -> Unit,
    onFavorite: () -> Unit,
    onIce: () -> Unit,
    onBlockToggle: () -> Unit,
    onDelete: () -> Unit,
    onDetails: (() -> Unit)? = null,
) {
    // These flags are remembered only for this composition, so both dialogs start closed each time
    // the sheet is first shown. The RENAME and REMOVE buttons set a flag without calling
    // onDismiss, so the sheet stays up behind the dialog.
    var showRename by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    // The secondary line is shown only when it is not blank and differs from the
                    // primary ignoring case. For example, primary "Ana" with secondary "ANA" shows
                    // a single line.
                    val primary = ContactIdentity.primary(contact)
                    val secondary = ContactIdentity.secondary(contact)
                    Text(primary, style = MaterialTheme.typography.headlineSmall)
                    if (secondary.isNotBlank() && !secondary.equals(primary, ignoreCase = true)) {
                        Text(secondary, color = MaterialTheme.colorScheme.primary)
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // These chips have empty click handlers and act only as status badges.
                    if (contact.isFavorite) SuggestionChip(onClick = {}, label = { Text("FAVORITE") })
                    if (contact.isIce) SuggestionChip(onClick = {}, label = { Text("ICE") })
                }
            }
            // Blocked contacts get no chat button. For the rest, the sheet is dismissed before
            // onChat runs.
            if (contact.trustStatus != TrustStatus.Blocked) {
                Button(onClick = { onDismiss(); onChat() }, modifier = Modifier.fillMaxWidth()) { Text("CHAT") }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(onClick = { showRename = true }, modifier = Modifier.weight(1f)) { Text("RENAME") }
                // Each label reflects the current flag, for example UNFAVORITE when the contact is
                // already a favorite. The callback runs first, then the sheet is dismissed, and
                // the caller decides the new value.
                OutlinedButton(onClick = { onFavorite(); onDismiss() }, modifier = Modifier.weight(1f)) { Text(if (contact.isFavorite) "UNFAVORITE" else "FAVORITE") }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(onClick = { onIce(); onDismiss() }, modifier = Modifier.weight(1f)) { Text(if (contact.isIce) "REMOVE ICE" else "MAKE ICE") }
                // Toggles blocking the same way. After an UNBLOCK, the CHAT button can appear the
                // next time the sheet opens.
                OutlinedButton(onClick = { onBlockToggle(); onDismiss() }, modifier = Modifier.weight(1f)) { Text(if (contact.trustStatus == TrustStatus.Blocked) "UNBLOCK" else "BLOCK") }
            }
            // DETAILS appears only when the caller passes onDetails. The sheet is dismissed before
            // the callback runs.
            onDetails?.let { TextButton(onClick = { onDismiss(); it() }, modifier = Modifier.fillMaxWidth()) { Text("DETAILS") } }
            // REMOVE does not act at once; it only opens the confirmation dialog below.
            TextButton(onClick = { showDelete = true }, modifier = Modifier.fillMaxWidth()) { Text("REMOVE", color = MaterialTheme.colorScheme.error) }
        }
    }

    if (showRename) {
        // The draft is keyed on contact.id, so a different contact resets it. It is prefilled with
        // the private nickname, or with the primary display name when the nickname is blank.
        var value by remember(contact.id) {
            mutableStateOf(contact.privateNickname.ifBlank { ContactIdentity.primary(contact) })
        }
        // Edits that would make the text longer than 80 characters are ignored. SAVE stays
        // disabled while the text is blank. Saving passes the text to onRename, then closes the
        // dialog and the sheet.
        AlertDialog(
            onDismissRequest = { showRename = false },
            confirmButton = {
                Button(
                    onClick = { onRename(value); showRename = false; onDismiss() },
                    enabled = value.isNotBlank(),
                ) { Text("SAVE") }
            },
            dismissButton = { TextButton(onClick = { showRename = false }) { Text("CANCEL") } },
            title = { Text("Private contact name") },
            text = {
                OutlinedTextField(
                    value = value,
                    onValueChange = { if (it.length <= 80) value = it },
                    label = { Text("Name") },
                    singleLine = true,
                )
            },
        )
    }

    if (showDelete) {
        // Confirming clears the flag, calls onDelete and then dismisses the sheet. CANCEL or
        // tapping outside only closes the dialog.
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = { Button(onClick = { showDelete = false; onDelete(); onDismiss() }) { Text("REMOVE") } },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("CANCEL") } },
            title = { Text("Remove this contact?") },
        )
    }
}
