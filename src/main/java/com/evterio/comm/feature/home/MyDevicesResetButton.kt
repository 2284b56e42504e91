/*
 * Deletes the local identity only after the confirmation text is exactly "RESET", then closes the
 * dialog by clearing resetState.
 */
package com.evterio.comm.feature.home

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun MyDevicesResetButton(
    vm: MyDevicesViewModel,
    resetState: MutableState<Boolean>,
    confirmState: MutableState<String>,
) {
    // The match is case-sensitive, so typing "reset" keeps the button disabled.
    Button(onClick = {
        vm.resetInstallation()
        resetState.value = false
    }, enabled = confirmState.value == "RESET") { Text("Delete local identity") }
}
