package com.evterio.comm.calls.signaling

/**
 * Flat snapshot of V2 call signaling state.
 */
data class CallsV2SignalingStatus(
  val localUserId: String? = null,
  val localDeviceId: String? = null,
  val targetUserId: String? = null,
  val targetDeviceId: String? = null,
  val callId: String? = null,
  val sessionId: String? = null,
  val signalingConnected: Boolean = false,
  val receiverSubscriptionActive: Boolean = false,
  val callInviteAttempted: Boolean = false,
  val callInviteRpcSucceeded: Boolean? = null,
  val signalDatabaseRowCreated: Boolean? = null,
  val receiverMatchedRecipient: Boolean? = null,
  val callInviteReceived: Boolean = false,
  val lastRejectedReason: String? = null,
  val channelState: String = "UNSUBSCRIBED",
  val recipientFilter: String? = null,
  val serverAuthUserId: String? = null,
  val realtimeEvents: Long = 0,
  val inboxRows: Long = 0,
  val deliveredSignals: Long = 0,
  val lastIngressSource: String? = null,
  val lastInboxAtEpochMs: Long? = null,
)
