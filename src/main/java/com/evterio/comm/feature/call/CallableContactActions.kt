/*
 * Shows two icon buttons for one contact: one starts an outgoing voice call and the other an
 * outgoing video call. Both click handlers run the same steps in the same order. They close the
 * new-call picker, notify the view model, then launch the matching call activity with the
 * contact's id and name. Instances are built and invoked inside composition, so the call to invoke
 * must come from a composable.
 */
package com.evterio.comm.feature.call

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evterio.comm.calls.ui.CommsCallActivity
import com.evterio.comm.video.CommsVideoCallActivity

internal class CallableContactActions(
    private val model: CallsV2ViewModel,
    private val context: Context,
    private val remoteUserId: String,
    private val name: String,
    private val showNewCallPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The handler is remembered against model, context, id and name, so recomposition
            // reuses the same lambda until one of those changes.
            val onCall = remember(model, context, remoteUserId, name) {
                {
                    // Closing the picker first means the menu is dismissed before the view model
                    // is notified and the call activity starts.
                    showNewCallPicker.value = false
                    model.beginCallActivity()
                    context.startActivity(
                        CommsCallActivity.createOutgoingIntent(context, remoteUserId, name),
                    )
                }
            }
            // Both buttons share a fixed 36dp size so they fit side by side as a menu item's
            // trailing icon.
            IconButton(onClick = onCall, modifier = Modifier.size(36.dp)) {
                CallIconContent(name = name)
            }
            // This mirrors onCall step for step; only the activity whose intent is built differs.
            val onVideo = remember(model, context, remoteUserId, name) {
                {
                    showNewCallPicker.value = false
                    model.beginCallActivity()
                    context.startActivity(
                        CommsVideoCallActivity.createOutgoingIntent(context, remoteUserId, name),
                    )
                }
            }
            IconButton(onClick = onVideo, modifier = Modifier.size(36.dp)) {
                VideoCallIconContent(name = name)
            }
        }
    }
}
