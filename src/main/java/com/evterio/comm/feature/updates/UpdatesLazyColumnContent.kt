/*
 * Lists one author's updates in a lazy column capped at 460dp tall. Scroll position lives in the
 * caller's listState. For each row it builds an ItemContent from the same list, view model, media
 * launcher, context and busy state, then invokes it with the item scope and index.
 */
package com.evterio.comm.feature.updates

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class UpdatesLazyColumnContent(private val listState: LazyListState, private val authorUpdates: List<ContactUpdate>, private val vm: UpdatesViewModel, private val mediaViewer: ManagedActivityResultLauncher<Intent, ActivityResult>, private val context: Context, private val mediaBusy: State<Boolean>) {
    @Composable
    operator fun invoke() {
        LazyColumn(
            state = listState,
            modifier = Modifier.heightIn(max = 460.dp)
        ) {
            // Keying rows by id keeps each row's state with its update when the list changes.
            // Compose rejects duplicate keys, so ids in authorUpdates must be unique.
            items(authorUpdates.size, key = { authorUpdates[it].id }) {
                ItemContent(authorUpdates, vm, mediaViewer, context, mediaBusy).invoke(this@items, it)
            }
        }
    }
}
