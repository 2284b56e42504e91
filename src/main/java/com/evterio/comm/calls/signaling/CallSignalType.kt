/*
 * Lists the call signal kinds: setup and teardown, SDP exchange, ICE candidates and restarts, and
 * acknowledgements, serialized by their names.
 */
package com.evterio.comm.calls.signaling

import kotlinx.serialization.Serializable

@Serializable
enum class CallSignalType {
    CALL_INVITE,
    CALL_RINGING,
    CALL_ACCEPT,
    CALL_TAKEN,
    CALL_REJECT,
    SDP_OFFER,
    SDP_ANSWER,
    ICE_CANDIDATE,
    ICE_RESTART_REQUEST,
    ICE_RESTART_OFFER,
    ICE_RESTART_ANSWER,
    CALL_BUSY,
    CALL_TIMEOUT,
    CALL_END,
    ACK,
}
