package com.evterio.comm.feature.people

import com.evterio.comm.domain.policy.PairingCodePolicy
import com.evterio.comm.domain.repository.BackendStatus

class PeopleViewModelPairingRequestBlockerMapCollector<T>(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>, private val policy: PairingCodePolicy) : kotlinx.coroutines.flow.FlowCollector<T> {
    /**
     * Values must be BackendStatus; any other type throws ClassCastException. Every status emits
     * one string, unfiltered.
     */
    override suspend fun emit(value: T) {
        collector.emit(policy.blockingReason(value as BackendStatus))
    }
}
