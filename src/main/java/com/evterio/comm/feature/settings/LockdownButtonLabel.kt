/*
 * Supplies a composable button label that reflects whether privacy lockdown is on.
 */
package com.evterio.comm.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LockdownButtonLabel(private val lockdownActive: Boolean) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The flag is fixed at construction, so a new instance is needed when it changes.
        Text(if (lockdownActive) "LOCKDOWN ACTIVE" else "ENABLE LOCKDOWN")
    }
}
