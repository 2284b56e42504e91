package com.evterio.comm.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.security.AndroidKeystoreManager
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.BackendStatus
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Read-only view of what the security status screen reports: the local identity, the settings
 * and the backend state. The keystore is injected with them (the component passes it) but nothing
 * here reads it yet.
 */
@HiltViewModel
class SecurityViewModel @Inject constructor(
    identity: LocalIdentityManager,
    settings: SettingsRepository,
    remote: RemoteMessagingRepository,
    keystore: AndroidKeystoreManager,
) : ViewModel() {
    /** Null until the local identity exists. */
    val identity: StateFlow<LocalIdentity?> = identity.identity
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    /** Settings() until the store emits, the same defaults a fresh install reads. */
    val settings: StateFlow<Settings> = settings.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Settings())
    val backend: StateFlow<BackendStatus> = remote.status
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BackendStatus())
}
