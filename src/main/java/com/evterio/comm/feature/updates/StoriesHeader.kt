/*
 * Draws the header of the stories section: a title row with an add button, then a progress bar and
 * an error line that each appear only when needed. The button passes the context, both
 * activity-result launchers and the view model to requestCamera, which owns the permission and
 * capture flow. The three State parameters are read during composition, so any change to them
 * recomposes this header.
 */
package com.evterio.comm.feature.updates

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.StoriesHeader(
    context: Context,
    vm: UpdatesViewModel,
    cameraCapture: ManagedActivityResultLauncher<Intent, ActivityResult>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    loading: State<Boolean>,
    mediaBusy: State<Boolean>,
    message: State<String?>,
) {
    // The text column takes weight 1f, so it fills all spare width and the 40 dp add button sits
    // at the row's end edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text("Stories", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("Private · familiar · 24h", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        FilledIconButton(onClick = { requestCamera(context, cameraPermission, vm, cameraCapture) }, modifier = Modifier.size(40.dp)) { Icon(Icons.Rounded.Add, "Add story") }
    }
    // One thin bar covers both kinds of pending work: it shows while either flag is true and goes
    // away only when both are false.
    if (loading.value || mediaBusy.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp).height(2.dp))
    // A null message emits nothing; any non-null text appears under the header in the error color.
    message.value?.let { Text(it, Modifier.padding(top = 5.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}
