package com.evterio.comm.feature.people

import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.repository.BackendStatus
import kotlinx.coroutines.flow.FlowCollector

/** Forwards each backend status downstream as its pairing blocking reason. */
class BlockingReasonMapCollector(
    private val collector: FlowCollector<String?>,
    private val policy: PairingCodePolicy,
) : FlowCollector<BackendStatus> {
    /**
     * Null means nothing blocks pairing; it is still emitted, so downstream sees readiness return.
     */
    override suspend fun emit(value: BackendStatus) = collector.emit(policy.blockingReason(value))
}
