/*
 * Tells whether the viewer placed the call or received it.
 */
package com.evterio.comm.core.callhistory

enum class CallDirection { INCOMING, OUTGOING }
