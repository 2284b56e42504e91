/*
 * Renders approve and reject buttons side by side for one pending group join request, and forwards
 * the chosen action to the group details view model.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.evterio.comm.data.remote.GroupJoinRequestSnapshot

/**
 * Approve and reject act on the same request, keyed by its requestId.
 */
@Composable
internal fun GroupJoinRequestButtons(
    model: GroupDetailsViewModel,
    snapshot: GroupJoinRequestSnapshot,
    state: State<GroupDetailsUiState>,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The click lambda is remembered against model and snapshot, so it is rebuilt only when
        // either changes; reading state.value.working here disables both buttons while the model
        // reports work in progress and enables them again once it clears.
        TextButton(
            onClick =
                remember(model, snapshot) {
                    { model.approveRequest(snapshot.requestId) }
                },
            enabled = !state.value.working,
        ) {
            Text("Approve")
        }
        // Mirrors the approve button but calls declineRequest.
        TextButton(
            onClick =
                remember(model, snapshot) {
                    { model.declineRequest(snapshot.requestId) }
                },
            enabled = !state.value.working,
        ) {
            Text("Reject")
        }
    }
}
