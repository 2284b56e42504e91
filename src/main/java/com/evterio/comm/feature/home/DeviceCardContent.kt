/*
 * Renders the body of one trusted device's card: its name, a colored trust status, the added and
 * last-key-update dates, and buttons. Verify only writes the device into the caller-owned
 * verifyState, leaving any follow-up to whoever observes that state. The trust buttons call
 * vm.status with the device id and a target TrustStatus, and which of them appear depends on the
 * current status.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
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

/** Card content for one trusted device of a contact. */
@Composable
internal fun ColumnScope.DeviceCardContent(
    device: TrustedDevice,
    verifyState: MutableState<TrustedDevice?>,
    vm: ContactDevicesViewModel,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {

        // name, trust state and add-date
        val statusColor = when (device.trustStatus) {
            // Only Trusted gets the primary color; every other status falls back to secondary.
            TrustStatus.Trusted -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.secondary
        }
        Text(
            text = device.name
        )
        // Shows the enum constant's name verbatim, so renaming a TrustStatus constant changes this
        // label.
        Text(
            text = device.trustStatus.name,
            color = statusColor
        )

        // createdAt is taken as epoch milliseconds and formatted as a date only, in the default
        // locale.
        Text(
            text = "Added ${DateFormat.getDateInstance().format(Date(device.createdAt))}",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // middle: last key update date
        val lastKeyUpdateDateStr: String = device.lastSeenAt?.let { lastseenAt ->
            return@let DateFormat.getDateTimeInstance().format(Date(
                lastseenAt))
        } ?: "unknown"

        // Reads "unknown" when lastSeenAt is null; otherwise it shows date and time, unlike the
        // added line.
        Text(
            text = "Last key update ${lastKeyUpdateDateStr}",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // verify button
        androidx.compose.material3.TextButton(
            onClick = { verifyState.value = device }
        ) { Text("Verify") }

        // Row: action buttons
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Trust and Block are each hidden when they would request the status the device
            // already has.
            if (device.trustStatus != TrustStatus.Trusted) {
                Button(onClick = { vm.status(device.id, TrustStatus.Trusted) }) { Text("Trust") }
            }
            if (device.trustStatus != TrustStatus.Blocked) {
                OutlinedButton(onClick = { vm.status(device.id, TrustStatus.Blocked) }) { Text("Block") }
            }
            // Revoke is always offered, even for a device that is already Revoked.
            TextButton(onClick = { vm.status(device.id, TrustStatus.Revoked) }) { Text("Revoke") }
        }
    }
}
