/*
 * Shows the unseen missed-call count as badge text, capped so that 150 displays as 99 while 7
 * stays 7.
 */
package com.evterio.comm.feature.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class UnseenMissedCallsBadgeText(
    private val unseenMissedCalls: Int,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(unseenMissedCalls.coerceAtMost(99).toString())
    }
}
