/*
 * Renders one row of a lazy list by taking the trusted device at the given index and placing its
 * card content inside a Card, along with the shared verify state and view model.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evterio.comm.domain.model.TrustedDevice

private class ContactDeviceItemContent(
    private val items: List<TrustedDevice>,
    private val verify: MutableState<TrustedDevice?>,
    private val vm: ContactDevicesViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within the list's bounds, or this throws.
        val device = items[index]
        Card {
            DeviceCardContent(device, verify, vm)
        }
    }
}
