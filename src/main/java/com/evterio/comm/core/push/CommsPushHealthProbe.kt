package com.evterio.comm.core.push

import com.evterio.comm.data.remote.SupabaseConfigurationValidator
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Re-reads the two readiness flags of closed-app push that no push event updates: whether the
 * Firebase client exists and whether the backend connection is configured. Registration state
 * and wake times are kept current by the push code itself. Run on network recovery and whenever
 * the settings screen opens or repairs notifications.
 */
@Singleton
class CommsPushHealthProbe @Inject constructor(
    private val runtime: PushRuntimeState,
) {
    fun refresh() {
        runtime.markFirebaseReady(AnonIncogFirebaseBootstrap.configured())
        runtime.markBackendReady(SupabaseConfigurationValidator().configured)
    }
}
