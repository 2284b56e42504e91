/*
 * Shows the label for the create-group button. While a group is being created it shows a small
 * spinner, a gap and a progress caption. Otherwise it shows one of two captions, picked by whether
 * a community id was given.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.CreateGroupButtonLabel(
    communityId: String?,
    creating: Boolean,
) {
    if (creating) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
        Text("CREATING…")
    } else {
        // A null id and a blank or whitespace-only id both count as "no community", so the plain
        // caption is shown in both cases.
        Text(if (communityId.isNullOrBlank()) "CREATE GROUP" else "CREATE + ADD TO COMMUNITY")
    }
}
