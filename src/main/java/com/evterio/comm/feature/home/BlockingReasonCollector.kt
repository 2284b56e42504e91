/*
 * Turns each BackendStatus that reaches it into the policy's blocking reason, which may be null,
 * and passes it downstream in the order it arrived.
 */
package com.evterio.comm.feature.home

import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.repository.BackendStatus

import kotlinx.coroutines.flow.FlowCollector

class BlockingReasonCollector(private val downstream: FlowCollector<String?>, private val policy: PairingCodePolicy) : FlowCollector<BackendStatus> {
    override suspend fun emit(value: BackendStatus) { downstream.emit(policy.blockingReason(value)) }
}
