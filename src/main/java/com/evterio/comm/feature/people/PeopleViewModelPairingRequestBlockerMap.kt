/*
 * Maps a flow of backend statuses to a flow of optional blocker texts for pairing requests,
 * passing each status and the policy to PeopleViewModelPairingRequestBlockerMapCollector.
 */
package com.evterio.comm.feature.people

import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.repository.BackendStatus

class PeopleViewModelPairingRequestBlockerMap(private val source: kotlinx.coroutines.flow.Flow<BackendStatus>, private val policy: PairingCodePolicy) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        // The flow is cold: each collect call starts a new collection of the source.
        source.collect(PeopleViewModelPairingRequestBlockerMapCollector(collector, policy))
    }
}
