package com.evterio.comm.feature.channels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.core.profile.ProfileAvatar
import com.evterio.comm.domain.model.InRangeContact

/**
 * The bottom bar of group creation: the first problem with the form (validation before the
 * server's error) and the create button, live only while the form is valid and nothing runs.
 */
@Composable
internal fun CreateGroupSurfaceContent(
    validationError: String?,
    model: CreateGroupViewModel,
    selected: SnapshotStateList<String>,
    communityId: String?,
    error: String?,
    nameText: String,
    descriptionText: String,
    creating: Boolean,
) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        (validationError ?: error)?.let {
            Text(it, color = if (validationError != null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error)
        }
        Button(
            onClick = { model.create(nameText, descriptionText, selected.toSet(), communityId) },
            enabled = model.canCreate(nameText, selected.toSet()) && !creating,
            modifier = Modifier.fillMaxWidth(),
        ) { CreateGroupButtonLabel(communityId, creating) }
    }
}

@Composable
internal fun CreateGroupFormFields(
    communityId: String?,
    nameText: String,
    onNameChange: (String) -> Unit,
    descriptionText: String,
    onDescriptionChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (communityId.isNullOrBlank()) "NEW GROUP" else "NEW COMMUNITY GROUP",
            style = MaterialTheme.typography.headlineSmall,
        )
        OutlinedTextField(nameText, onNameChange, Modifier.fillMaxWidth(), label = { Text("Group name") }, singleLine = true)
        OutlinedTextField(descriptionText, onDescriptionChange, Modifier.fillMaxWidth(), label = { Text("Description (optional)") })
    }
}

/** Groups are made of trusted contacts only, so with none the way on is to add some. */
@Composable
internal fun CreateGroupEmptyState(nav: NavController) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("No trusted contacts yet. Pair with someone first.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedButton(onClick = { nav.navigate("people") }) { Text("ADD CONTACT") }
    }
}

/** One selectable contact; [selected] holds the local contact ids the group is created with. */
@Composable
internal fun LazyItemScope.CreateGroupContactItem(contact: InRangeContact, selected: SnapshotStateList<String>) {
    val checked = contact.id in selected
    fun toggle() { if (checked) selected -= contact.id else selected += contact.id }
    Row(
        Modifier.fillMaxWidth().clickable { toggle() }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked, { toggle() })
        val name = ContactIdentity.primary(contact)
        ProfileAvatar(contact.remoteUserId?.takeIf { it.isNotBlank() }, name, Modifier.size(36.dp), clickable = false)
        Text(name, Modifier.padding(start = 10.dp))
    }
}
