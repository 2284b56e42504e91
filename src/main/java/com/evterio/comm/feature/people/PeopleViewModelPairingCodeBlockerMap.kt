/*
 * Maps a flow of backend statuses to a flow of optional blocker texts for pairing codes, handing
 * each status and the policy to BlockingReasonMapCollector.
 */
package com.evterio.comm.feature.people

import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.repository.BackendStatus

class PeopleViewModelPairingCodeBlockerMap(private val source: kotlinx.coroutines.flow.Flow<BackendStatus>, private val policy: PairingCodePolicy) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        // The source is collected again on every collect call, so each downstream collector starts
        // its own upstream collection.
        source.collect(BlockingReasonMapCollector(collector, policy))
    }
}
