/*
 * Wraps the coordinator's sendActive call with CALL_END as a suspend block that takes a
 * CoroutineScope argument.
 */
package com.evterio.comm.calls.api

import com.evterio.comm.calls.signaling.CallSignalType

import kotlinx.coroutines.CoroutineScope

private class OutgoingCallEndSender(
    private val coordinator: CallSessionCoordinator,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        coordinator.sendActive(CallSignalType.CALL_END)
    }
}
