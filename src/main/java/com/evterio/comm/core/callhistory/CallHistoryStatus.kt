/*
 * Raw call states an entry can carry, before mapping per viewer.
 */
package com.evterio.comm.core.callhistory

enum class CallHistoryStatus {
    RINGING,
    ACTIVE,
    CONNECTED,
    DECLINED,
    MISSED,
    CANCELLED,
    BUSY,
    ENDED,
    FAILED,
}
