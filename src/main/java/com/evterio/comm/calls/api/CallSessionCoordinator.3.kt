package com.evterio.comm.calls.api

import com.evterio.comm.calls.signaling.CallSignalType
import com.evterio.comm.calls.state.CallEvent
import com.evterio.comm.calls.state.CallFailureReason
import com.evterio.comm.calls.state.CallPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

public class CallSessionCoordinator internal constructor(
    config: CallsV2Config,
    private val transport: CallV2Transport,
    private val scope: CoroutineScope,
    private val engine: CallEngine = DefaultCallEngine(config),
) {
    // Serializes answer, reject and end so only one runs at a time.
    private val operationMutex = Mutex()

    private var answerRequested = false

    /**
     * Answers the current incoming call.
     *
     * If sending the accept or completing the answer fails, the session is failed and cleaned up
     * before the error is rethrown.
     */
    suspend fun answer() {
        operationMutex.withLock {
            val current = engine.state.value
            require(current.phase == CallPhase.INCOMING_RINGING) { "No incoming Calls V2 session to answer" }
            accepted(engine.submit(CallEvent.AcceptPressed))
            answerRequested = true
            try {
                sendAcceptIfNeeded()
                completeAnswerIfReady()
            } catch (cause: Throwable) {
                // NonCancellable lets the wait and cleanup finish even when the failure is a
                // cancellation of this coroutine.
                withContext(NonCancellable) {
                    // Waits at most 3 seconds; a timeout or error here is ignored and the session
                    // is failed anyway.
                    runCatching { withTimeout(3_000) { awaitCallAnswered() } }
                    failAndCleanup(CallFailureReason.INTERNAL_ERROR)
                }
                throw cause
            }
        }
    }

    /**
     * Declines an incoming call before it becomes active.
     */
    suspend fun reject() {
        operationMutex.withLock {
            val current = engine.state.value
            require(current.phase == CallPhase.INCOMING_RINGING || current.phase == CallPhase.ANSWERING) { "No incoming session to reject" }
            try {
                sendActive(CallSignalType.CALL_REJECT)
            } finally {
                // Local teardown runs even if sending the reject throws; no end signal is sent
                // because the reject was already attempted.
                finishLocal(sendEnd = false)
            }
        }
    }

    /**
     * Ends the call locally unless it is already idle or ended.
     */
    suspend fun end() {
        operationMutex.withLock {
            val current = engine.state.value
            // Calling end on an idle or ended session does nothing; the lock is still released.
            if (current.phase in setOf(CallPhase.IDLE, CallPhase.ENDED)) return
            finishLocal(sendEnd = true)
        }
    }

}
