/*
 * Each call to collect collects the upstream status flow through StatusRegisteredCollector, so the
 * caller gets one deviceRegistered Boolean for each status emitted.
 */
package com.evterio.comm.feature.home

import com.evterio.comm.domain.repository.BackendStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StatusRegisteredFlow(private val upstream: Flow<BackendStatus>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) { upstream.collect(StatusRegisteredCollector(collector)) }
}
