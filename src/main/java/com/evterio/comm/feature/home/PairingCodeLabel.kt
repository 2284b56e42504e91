/*
 * Row content for a pairing-code control: it shows a generating message while loading and a retry
 * prompt otherwise, and the RowScope argument is unused.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PairingCodeLabel(
    private val loading: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (loading) "GENERATING\u2026" else "TRY AGAIN",
        )
    }
}
