/*
 * Draws the members section heading in a lazy list: a divider followed by a label showing the
 * community's memberCount.
 */
package com.evterio.comm.feature.communities

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evterio.comm.data.remote.CommunityInfoSnapshot

internal class MemberCountItem(
    private val info: CommunityInfoSnapshot,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        HorizontalDivider()
        // The count comes from the info snapshot captured at construction, so it only changes when
        // a new MemberCountItem is built with fresh info.
        Text(
            "MEMBERS (${info.memberCount})",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(top = 5.dp),
        )
    }
}
