package com.evterio.comm.calls.api

/** ICE candidate classification. */
enum class CandidateType {
    /**
     * UNKNOWN covers candidates whose type fits none of the named ones.
     */
    HOST, SRFLX, RELAY, PRFLX, UNKNOWN,
}
