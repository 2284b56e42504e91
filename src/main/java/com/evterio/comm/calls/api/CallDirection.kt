/*
 * Whether a call was placed by this side (OUTGOING) or received (INCOMING).
 */
package com.evterio.comm.calls.api

enum class CallDirection { OUTGOING, INCOMING }
