/*
 * Gathers the session state flows that navigation observes: unlock status, remote account info,
 * the home page preference and whether the local passcode must change. The first three are passed
 * straight through from their sources.
 */
package com.evterio.comm.core.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.SupabaseAuthInfo
import com.evterio.comm.domain.repository.AuthRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class SessionViewModel @Inject constructor(
    auth: AuthRepository,
    remoteAuth: SupabaseAuthManager,
    passcodes: SecurePasscodeStore,
    homePagePreference: HomePagePreference
) : ViewModel() {
    val unlocked: StateFlow<Boolean> = auth.unlocked
    val account: StateFlow<SupabaseAuthInfo> = remoteAuth.state
    val homePage: StateFlow<HomePagePreferenceState> = homePagePreference.state
    /**
     * Observers see false until the first value arrives, and the upstream stays collected for five
     * seconds after the last subscriber leaves.
     */
    val mustChangeLocalLock: StateFlow<Boolean> = passcodes.mustChange.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = false,
    )
}
