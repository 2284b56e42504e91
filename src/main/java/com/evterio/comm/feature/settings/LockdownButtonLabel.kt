package com.evterio.comm.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

/**
 * The label is fixed when constructed, so a changed lockdown state needs a new instance.
 */
internal class LockdownButtonLabel(private val lockdownActive: Boolean) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(rowScope: RowScope, composer: Composer, i: Int) {
        Text(if (lockdownActive) "LOCKDOWN ACTIVE" else "ENABLE LOCKDOWN")
    }
}
