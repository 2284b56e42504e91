/*
 * Each call to collect collects the upstream status flow again and wraps the caller's collector in
 * BlockingReasonCollector, so every status arrives as its blocking reason.
 */
package com.evterio.comm.feature.home

import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.repository.BackendStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BlockingReasonFlow(private val upstream: Flow<BackendStatus>, private val policy: PairingCodePolicy) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) { upstream.collect(BlockingReasonCollector(collector, policy)) }
}
