/*
 * Renders one lazy-list row of three buttons that share its width equally, with 6dp gaps. The
 * outer two only raise open flags held by the caller. The middle one navigates to a group-creation
 * route for this community.
 */
package com.evterio.comm.feature.communities

import android.net.Uri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

@Composable
internal fun LazyItemScope.CommunityActionsItem(
    addGroupOpen: MutableState<Boolean>,
    addMembersOpen: MutableState<Boolean>,
    communityId: String,
    nav: NavController,
) = Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.Top,
) {
    // Only sets the flag to true. Resetting it to false is left to whoever owns the state.
    OutlinedButton({ addGroupOpen.value = true }, Modifier.weight(1f)) { Text("ADD GROUP") }
    // The id is URI-encoded so that characters such as '/' or '?' cannot split the route path.
    OutlinedButton({ nav.navigate("createCommunityGroup/${Uri.encode(communityId)}") }, Modifier.weight(1f)) { Text("+ GROUP") }
    OutlinedButton({ addMembersOpen.value = true }, Modifier.weight(1f)) { Text("ADD MEMS") }
}
