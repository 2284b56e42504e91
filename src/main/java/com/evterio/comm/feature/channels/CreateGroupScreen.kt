/*
 * Builds the create-group screen: a lazy column with the name and description fields and a
 * selectable contact list, plus a bottom surface for submitting. Contacts, the created id, the
 * error and the creating flag come from the view model as collected state. The typed text and the
 * selected ids stay in local composable state. The view model checks them on every recomposition.
 * When a created id appears, an effect consumes it and then leaves the screen.
 */
package com.evterio.comm.feature.channels

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController

@Composable
fun CreateGroupScreen(
    nav: NavController,
    communityId: String? = null,
    vm: CreateGroupViewModel = hiltViewModel(),
) {
    val contacts by vm.contacts.collectAsState()
    val createdId by vm.createdId.collectAsState()
    val error by vm.error.collectAsState()
    val creating by vm.creating.collectAsState()
    var nameText by remember { mutableStateOf("") }
    var descriptionText by remember { mutableStateOf("") }
    // The same list object goes to the contact rows and the bottom surface, so any change they
    // make to it also shows here and triggers recomposition.
    val selected = remember { mutableStateListOf<String>() }
    // Runs again on every recomposition; the set snapshot drops duplicate ids before validation.
    val validationError = vm.validationError(nameText, selected.toSet())

    // Once created: open the new chat, or return to the community that started the flow.
    LaunchedEffect(createdId) {
        // A null value means no group has been created yet; the effect also restarts each time
        // createdId changes.
        val id = createdId ?: return@LaunchedEffect
        // Consumed before navigating, so the same id is not handled twice if the effect runs
        // again.
        vm.consumeCreatedId()
        if (communityId.isNullOrBlank()) {
            // Uri.encode escapes characters such as & or ?, so an id like "a&b" becomes "a%26b"
            // and cannot break the query. The inclusive popUpTo removes the form from the back
            // stack, so pressing Back from the chat skips it.
            nav.navigate("chat?channelId=${Uri.encode(id)}") {
                popUpTo("createGroup") { inclusive = true }
            }
        } else {
            nav.popBackStack()
        }
    }

    // imePadding keeps the bottom bar above the soft keyboard.
    Scaffold(
        modifier = Modifier.fillMaxSize().imePadding().navigationBarsPadding(),
        bottomBar = {
            Surface(shadowElevation = 8.dp) {
                CreateGroupSurfaceContent(
                    validationError = validationError,
                    model = vm,
                    selected = selected,
                    communityId = communityId,
                    error = error,
                    nameText = nameText,
                    descriptionText = descriptionText,
                    creating = creating,
                )
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // The change callbacks write straight to the local text state, which flows back
                // down on the next recomposition.
                CreateGroupFormFields(
                    communityId = communityId,
                    nameText = nameText,
                    onNameChange = { nameText = it },
                    descriptionText = descriptionText,
                    onDescriptionChange = { descriptionText = it },
                )
            }

            if (contacts.isEmpty()) {
                // When there are no contacts, the empty state replaces both the header and the
                // list.
                item { CreateGroupEmptyState(nav) }
            } else {
                item {
                    Text(
                        text = "SELECT MEMBERS",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                }
                // Keying rows by contact id keeps each row's state attached to its contact when
                // the list changes; duplicate ids would break the lazy list.
                items(contacts, key = { it.id }) { contact ->
                    CreateGroupContactItem(contact = contact, selected = selected)
                }
            }
        }
    }
}
