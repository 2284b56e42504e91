/*
 * Lays out the updates feed as one lazy column in a box: a header, an empty-state message, one row
 * per update, then a load-earlier button. All inputs arrive as Compose State holders read during
 * composition, so a change in loading, updates, contacts or identity recomposes the affected
 * items. Row and button callbacks are built from the view model and remembered, so they stay the
 * same between recompositions. The caller owns openedUpdateId and composerOpen; this code only
 * passes them on.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.LocalIdentity

@Composable
fun BoxScope.UpdatesScreenContent(
    loading: State<Boolean>,
    mediaBusy: State<Boolean>,
    message: State<String?>,
    updates: State<List<ContactUpdate>>,
    contacts: State<List<InRangeContact>>,
    identity: State<LocalIdentity?>,
    openedUpdateId: MutableState<String?>,
    vm: UpdatesViewModel,
    composerOpen: MutableState<Boolean>
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 14.dp)
    ) {
        item { with(UpdatesItemHeader(composerOpen, loading, mediaBusy, message)) { invoke() } }
        // The empty message needs both an empty list and no load in progress, so a first load does
        // not show a false empty state.
        if (updates.value.isEmpty() && !loading.value) item { EmptyUpdatesMessage() }
        // Rows use the list as it was when this scope was built, so keys and contents stay in step
        val list = updates.value
        items(
            count = list.size,
            key = { ContactUpdateIdGetter()(list[it]) },
            contentType = { null }
        ) { index ->
            val update = list[index]
            // The name is worked out again on each recomposition from the current contacts and
            // identity, so it follows changes in either.
            val name = resolvedUpdateName(update, contacts.value, identity.value)
            // The callback is rebuilt only when the opened-id holder, the update or the view model
            // changes.
            val openUpdate = remember(openedUpdateId, update, vm) { MarkSeenAction(update, vm, openedUpdateId) }
            UpdateFeedRow(update, name, openUpdate)
        }
        // An empty feed gets the empty message and no load button.
        if (updates.value.isNotEmpty()) {
            item {
                val loadMore = remember(vm) { LoadMoreAction(vm) }
                // Load earlier cannot be pressed again until the current load finishes.
                TextButton(loadMore, Modifier.fillMaxWidth().padding(top = 4.dp), enabled = !loading.value) {
                    with(LoadEarlierButtonContent(loading)) { invoke() }
                }
            }
        }
    }
}

// Shown under the header once a load has finished with no stories.
@Composable
private fun EmptyUpdatesMessage() {
    Text(
        "No stories yet.",
        modifier = Modifier.padding(vertical = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
