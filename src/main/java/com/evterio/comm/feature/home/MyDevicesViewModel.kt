/*
 * Exposes the user's trusted devices and the local identity as state flows, and runs device
 * actions whose outcomes land in one shared message flow. Each action launches on viewModelScope
 * and stores the repository result's message(), so whichever action finishes last sets the text
 * shown.
 */
package com.evterio.comm.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.model.TrustedDevice
import com.evterio.comm.domain.repository.DeviceManagementRepository
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MyDevicesViewModel @Inject constructor(
    private val repo: DeviceManagementRepository,
    private val identityManager: LocalIdentityManager,
    private val remote: RemoteMessagingRepository
) : ViewModel() {
    /**
     * WhileSubscribed(5_000) keeps the upstream running for five seconds after the last collector
     * leaves, so a brief gap does not restart collection; it starts as an empty list.
     */
    val devices: StateFlow<List<TrustedDevice>> = repo.myDevices().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val current: StateFlow<LocalIdentity?> = identityManager.identity.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val message = MutableStateFlow<String?>(null)
    fun rename(name: String) = viewModelScope.launch { message.value = repo.renameCurrentDevice(name).message() }
    fun revoke(id: String) = viewModelScope.launch { message.value = repo.revokeDevice(id).message() }
    fun remove(id: String) = viewModelScope.launch { message.value = repo.removeRevokedDevice(id).message() }
    /**
     * The steps run in order, so the backend reconnects only after the identity is reset and a new
     * one exists; the message is set only if all three complete.
     */
    fun resetInstallation() = viewModelScope.launch { identityManager.reset(); identityManager.getOrCreate(); remote.reconnectBackend(); message.value = "Installation reset" }

}
