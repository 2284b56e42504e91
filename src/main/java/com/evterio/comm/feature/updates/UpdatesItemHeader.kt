/*
 * Draws the header item of the stories list. It shows a title row with an add button, then a busy
 * indicator, then an optional error line. Four states from the caller drive it. Tapping add writes
 * to the shared composerOpen state. The loading, mediaBusy and message states are only read, so
 * they recompose the header when they change. It is meant to run inside a lazy list item, as its
 * LazyItemScope receiver shows.
 */
package com.evterio.comm.feature.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class UpdatesItemHeader(private val composerOpen: MutableState<Boolean>, private val loading: State<Boolean>, private val mediaBusy: State<Boolean>, private val message: State<String?>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives the text column all width the button leaves, so long text never
            // pushes the 40dp button out of the row.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    "Stories",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Private posts from approved contacts · 24h",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // This class only ever sets composerOpen to true and never clears it.
            FilledIconButton(
                onClick = { composerOpen.value = true },
                modifier = Modifier.size(40.dp)
            ) { Icon(Icons.Default.Add, "Add") }
        }
        // The bar shows while either flag is true, for example when loading is false but mediaBusy
        // is true. When neither is set, a 7dp spacer keeps a gap in its place.
        if (loading.value || mediaBusy.value) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .height(2.dp)
            )
        } else Spacer(Modifier.height(7.dp))
        // A null message draws nothing; any non-null string, even an empty one, adds an
        // error-coloured line with 6dp bottom padding.
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 6.dp)) }
    }
}
