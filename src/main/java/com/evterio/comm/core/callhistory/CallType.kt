/*
 * Distinguishes voice and video calls; presentation labels change wording for VIDEO.
 */
package com.evterio.comm.core.callhistory

enum class CallType { VOICE, VIDEO }
