/*
 * Passes only the deviceRegistered flag of each upstream BackendStatus downstream, one Boolean per
 * status, with repeated values included.
 */
package com.evterio.comm.feature.home

import com.evterio.comm.domain.repository.BackendStatus

import kotlinx.coroutines.flow.FlowCollector

class StatusRegisteredCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<BackendStatus> {
    override suspend fun emit(value: BackendStatus) { downstream.emit(value.deviceRegistered) }
}
