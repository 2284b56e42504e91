/*
 * Exposes one contact's devices, keyed by the remoteUserId in saved state, and lets the screen set
 * a device's trust status, publishing the outcome in message.
 */
package com.evterio.comm.feature.home

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.model.TrustedDevice
import com.evterio.comm.domain.repository.DeviceManagementRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ContactDevicesViewModel @Inject constructor(
    saved: SavedStateHandle,
    private val repo: DeviceManagementRepository,
) : ViewModel() {
    private val owner = saved.get<String>("remoteUserId").orEmpty()
    /**
     * Starts with an empty list and keeps the upstream alive five seconds after the last collector
     * leaves, so quick resubscriptions reuse it.
     */
    val devices: StateFlow<List<TrustedDevice>> = repo.contactDevices(owner).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val message = MutableStateFlow<String?>(null)

    /**
     * Each call starts its own coroutine, so with overlapping calls message holds whichever result
     * finishes last.
     */
    fun status(id: String, value: TrustStatus): Job = viewModelScope.launch { message.value = repo.setContactDeviceTrust(id, value).message() }
}
