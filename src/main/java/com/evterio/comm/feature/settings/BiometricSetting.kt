/*
 * Shows a row with a status line and a switch for biometric unlock. The enabled flag is read once
 * into remembered state, while availability is re-checked on every recomposition. Turning the
 * switch off disables biometrics at once. Turning it on only starts enrollment, and the switch
 * flips on only when the first callback runs. The other two callbacks do nothing, so the switch
 * stays off if enrollment does not succeed.
 */
package com.evterio.comm.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import com.evterio.comm.core.security.BiometricAccess

/**
 * Switch for biometric unlock. Turning it on goes through enrollment, which
 * needs the host to be a FragmentActivity; turning it off disables it directly.
 */
@Composable
fun BiometricSetting() {
    val context = LocalContext.current
    val activity = context as? FragmentActivity
    // Because this is remembered, changes made outside this composable are not shown while it
    // stays in composition.
    var enabled by remember { mutableStateOf(BiometricAccess.isEnabled(context)) }
    val available = BiometricAccess.canUse(context)
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Biometric unlock")
            Text(
                if (enabled) "Enabled" else if (available) "Off" else "Unavailable",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Switch(
            checked = enabled,
            onCheckedChange = { on ->
                if (!on) {
                    BiometricAccess.setEnabled(context, false)
                    enabled = false
                } else activity?.let {
                    BiometricAccess.enroll(it, { enabled = true }, {}, {})
                }
            },
            enabled = activity != null && (available || enabled)
        )
    }
}
