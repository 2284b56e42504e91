/*
 * Draws a faint divider followed by a full-width button that calls the view model's loadMore;
 * while the shared loading state is true the button is disabled and shows a progress label
 * instead.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

private class StoriesLoadMoreItem(
    private val vm: UpdatesViewModel,
    private val loading: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f),
        )
        // Reading loading.value here and in the label makes this item recompose whenever loading
        // flips, so repeated taps during a load are blocked.
        TextButton(
            onClick = vm::loadMore,
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value,
        ) {
            Text(
                if (loading.value) "Loading…" else "Load earlier",
            )
        }
    }
}
