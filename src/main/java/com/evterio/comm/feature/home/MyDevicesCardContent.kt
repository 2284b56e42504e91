/*
 * Lays out one card in the user's own device list, showing the name, trust status and last
 * activity, followed by action buttons. The buttons depend on whether this is the current device
 * and on its trust status. Rename only fills the caller's name and rename-dialog states. Revoke
 * and Remove call the view model directly with the device id.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.model.TrustedDevice
import java.text.DateFormat
import java.util.Date

@Composable
private fun ColumnScope.MyDevicesCardContent(
    isCurrent: Boolean,
    device: TrustedDevice,
    vm: MyDevicesViewModel,
    nameState: MutableState<String>,
    renameState: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The current device gets a suffix, so a device named "Phone" shows as "Phone · CURRENT".
        Text(if (isCurrent) "${device.name} · CURRENT" else device.name)
        Text(
            device.trustStatus.name,
            color =
                if (device.trustStatus == TrustStatus.Trusted) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.secondary
                },
        )
        Text(
            "Last active " +
                (
                    device.lastSeenAt?.let {
                        DateFormat.getDateTimeInstance().format(
                            Date(it),
                        ) ?: "unknown"
                    } ?: "unknown"
                ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Rename fills the field with the existing name before it opens the dialog.
        if (isCurrent) {
            OutlinedButton(onClick = {
                nameState.value = device.name
                renameState.value = true
            }) { Text("Rename") }
        }
        // For other devices these two buttons exclude each other: a revoked device can only be
        // removed, and any other status can only be revoked.
        if (!isCurrent && device.trustStatus != TrustStatus.Revoked) {
            OutlinedButton(onClick = { vm.revoke(device.id) }) {
                Text("Revoke")
            }
        }
        if (!isCurrent && device.trustStatus == TrustStatus.Revoked) {
            TextButton(onClick = { vm.remove(device.id) }) {
                Text("Remove")
            }
        }
    }
}
