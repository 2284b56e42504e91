/*
 * Lists the twelve phases a call can be in; CallSnapshot defaults to IDLE.
 */
package com.evterio.comm.calls.state

/** Complete closed-world call lifecycle. */
enum class CallPhase {
    IDLE,
    PREPARING,
    SIGNALING,
    OUTGOING_RINGING,
    INCOMING_RINGING,
    ANSWERING,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    ENDING,
    ENDED,
    FAILED,
}
