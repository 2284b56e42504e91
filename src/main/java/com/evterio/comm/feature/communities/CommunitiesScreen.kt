/*
 * Shows the user's communities and lets them create a new one, driven by the state flow of
 * CommunitiesViewModel. The screen asks the view model for a fresh list when it first appears and
 * again on pull-to-refresh. A private dialog collects a name and description, trims them and
 * passes them to vm.create. When the state later carries createdCommunityId, the screen hands it
 * back through consumeCreated and navigates to that community's route.
 */
package com.evterio.comm.feature.communities

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController

/** Communities list with a dialog for creating a new community. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunitiesScreen(
    nav: NavController,
    vm: CommunitiesViewModel = hiltViewModel(),
) {
    // Every new state emission recomposes the screen; loading, communities, working and
    // createdCommunityId are all read from this one snapshot.
    val state by vm.state.collectAsState()
    // Held with remember only, so the dialog's open flag is lost if the activity is recreated.
    var createOpen by remember { mutableStateOf(false) }

    // The Unit key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.refreshList() }
    // A freshly created community opens its detail screen.
    LaunchedEffect(state.createdCommunityId) {
        // The effect restarts whenever the id changes; a null id does nothing. consumeCreated is
        // called before navigating so the same id is handled only once.
        state.createdCommunityId?.let { id ->
            vm.consumeCreated()
            // Uri.encode escapes reserved characters, so an id like "a/b" becomes "a%2Fb" and
            // stays one route segment.
            nav.navigate("community/${Uri.encode(id)}")
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Communities") },
                navigationIcon = { Icon(Icons.Filled.Home, contentDescription = null) },
                actions = {
                    IconButton(onClick = { createOpen = true }) {
                        Icon(Icons.Filled.Add, contentDescription = "New community")
                    }
                },
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.loading,
            onRefresh = { vm.refreshList() },
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(Modifier.fillMaxSize().padding(padding)) {
                // The empty message needs both conditions, so during a load with no items the
                // empty list shows under the refresh indicator instead.
                if (state.communities.isEmpty() && !state.loading) {
                    Text("No communities yet.")
                    TextButton(onClick = { createOpen = true }) { Text("Create a community") }
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // LazyColumn requires unique keys, so a duplicate communityId in the list
                        // would throw.
                        items(state.communities, key = { it.communityId }) { community ->
                            ListItem(
                                headlineContent = { Text(community.name) },
                                modifier = Modifier.clickable {
                                    nav.navigate("community/${Uri.encode(community.communityId)}")
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog closes as soon as create is requested, without waiting for working to clear;
    // navigation follows later through createdCommunityId.
    if (createOpen) {
        CreateCommunityDialog(
            working = state.working,
            onDismiss = { createOpen = false },
            onCreate = { name, description ->
                vm.create(name, description)
                createOpen = false
            },
        )
    }
}

@Composable
private fun CreateCommunityDialog(
    working: Boolean,
    onDismiss: () -> Unit,
    onCreate: (String, String) -> Unit,
) {
    // Because the dialog leaves composition when closed, each opening starts with empty fields.
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }

    // The Create button is enabled only when nothing is in progress and the trimmed name has 2 to
    // 80 characters. For example, " a " trims to "a", length 1, so the button stays disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onCreate(name.trim(), description.trim()) },
                // Trimmed name must be 2..80 characters.
                enabled = !working && name.trim().length in 2..80,
            ) { Text("Create") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("New community") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is cut to 80 characters before trimming, so leading spaces count against
                // the cap.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(80) },
                    label = { Text("Name") },
                    singleLine = true,
                )
                // The description is capped at 1000 characters, has no minimum and may be empty
                // after trimming.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it.take(1000) },
                    label = { Text("Description") },
                    singleLine = false,
                    maxLines = 4,
                    minLines = 2,
                )
                // This note is informational only; the dialog sends nothing but the name and
                // description.
                Text(
                    "An admin-only Announcements group is created automatically.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
