/*
 * Exposes the repository's device stream to the UI as a state flow that starts as an empty list.
 */
package com.evterio.comm.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.domain.model.Device
import com.evterio.comm.domain.repository.DeviceRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class DevicesViewModel @Inject constructor(repo: DeviceRepository) : ViewModel() {
    /**
     * Upstream collection stops five seconds after the last collector leaves, so a brief
     * configuration change keeps it running.
     */
    val devices: StateFlow<List<Device>> = repo.devices().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}
