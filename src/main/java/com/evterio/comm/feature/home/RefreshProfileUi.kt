/*
 * Launches one coroutine that re-authenticates and reconnects the backend, then runs four
 * refreshes in turn, and refreshes the QR only if the generation policy allows it.
 */
package com.evterio.comm.feature.home

import androidx.lifecycle.viewModelScope
import com.evterio.comm.domain.policy.QrGenerationPolicy
import kotlinx.coroutines.launch

fun IdentityViewModel.refreshProfileUi() {
        viewModelScope.launch {
            auth.ensureAuthenticated(true)
            backend.reconnectBackend()
            // Each join waits for that refresh to finish before the next one starts.
            refreshAccount().join()
            refreshCallPreferences().join()
            refreshPhoneDiscovery().join()
            refreshAbout().join()
            if (QrGenerationPolicy.canGenerate(identity.value, backendStatus.value)) {
                refreshQr()
            }
        }
    }
