/*
 * Adapts a flow of backend statuses into blocking reasons: each status goes to the pairing-code
 * policy, and its answer goes straight to the downstream collector.
 */
package com.evterio.comm.feature.people

import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.repository.BackendStatus

class PeopleViewModelPairingRequestBlockerMapCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>, private val policy: PairingCodePolicy) : kotlinx.coroutines.flow.FlowCollector<BackendStatus> {
    /**
     * Every status emits one string, unfiltered.
     */
    override suspend fun emit(value: BackendStatus) {
        collector.emit(policy.blockingReason(value))
    }
}
