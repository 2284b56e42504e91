/*
 * Drives one call through its phases as a pure function. reduce takes the current immutable
 * CallSnapshot and one CallEvent, checks that the event fits the current phase (and sometimes the
 * direction), and returns either Accepted with a new snapshot or Rejected with the unchanged
 * snapshot and a reason. Every accepted snapshot passes through promoteConnected, so a CONNECTING
 * call becomes CONNECTED as soon as all six MediaReadiness flags are true, whichever event sets
 * the last one. Nothing is stored between calls, so the caller has to carry each result's snapshot
 * into the next reduce call.
 */
package com.evterio.comm.calls.state

import com.evterio.comm.calls.api.CallDirection
import com.evterio.comm.calls.api.CallPeer

/**
 * Pure call-state transition function with invalid-transition tracking.
 */
object CallStateReducer {

    /**
     * Each branch returns reject early when its guard fails, so a bad event never changes state.
     * The caller can keep using the snapshot inside Rejected.
     */
    fun reduce(current: CallSnapshot, event: CallEvent): TransitionResult {
        return when (event) {
            is CallEvent.StartOutgoing -> {
                // The new snapshot carries over only networkEpoch from current. Fields not passed
                // here take CallSnapshot's constructor defaults, not leftovers from an earlier
                // call.
                if (current.phase != CallPhase.IDLE) return reject(current, event, "outgoing call requires IDLE")
                accept(
                    CallSnapshot(
                        phase = CallPhase.PREPARING,
                        callId = event.callId,
                        sessionId = event.sessionId,
                        direction = CallDirection.OUTGOING,
                        peer = event.peer,
                        startedAtEpochMs = event.nowEpochMs,
                        networkEpoch = current.networkEpoch,
                    ),
                )
            }

            is CallEvent.IncomingInvite -> {
                if (current.phase != CallPhase.IDLE) return reject(current, event, "incoming call requires IDLE")
                accept(
                    CallSnapshot(
                        phase = CallPhase.INCOMING_RINGING,
                        callId = event.callId,
                        sessionId = event.sessionId,
                        direction = CallDirection.INCOMING,
                        peer = event.peer,
                        startedAtEpochMs = event.nowEpochMs,
                        networkEpoch = current.networkEpoch,
                    ),
                )
            }

            // In this reducer, only StartOutgoing produces PREPARING, so incoming calls never pass
            // through SIGNALING.
            CallEvent.SignalingConnected -> {
                if (current.phase != CallPhase.PREPARING) return reject(current, event, "signaling connect requires PREPARING")
                accept(current.copy(phase = CallPhase.SIGNALING))
            }

            CallEvent.InviteSent -> {
                if (current.phase != CallPhase.SIGNALING || current.direction != CallDirection.OUTGOING) {
                    return reject(current, event, "invite requires outgoing SIGNALING")
                }
                accept(current.copy(phase = CallPhase.OUTGOING_RINGING))
            }

            // Acts only as a check. The snapshot comes back unchanged, and promoteConnected cannot
            // act because the phase is not CONNECTING.
            CallEvent.RemoteRinging -> {
                if (current.phase != CallPhase.OUTGOING_RINGING) return reject(current, event, "remote ringing requires OUTGOING_RINGING")
                accept(current)
            }

            CallEvent.AcceptPressed -> {
                if (current.phase != CallPhase.INCOMING_RINGING) return reject(current, event, "answer requires INCOMING_RINGING")
                accept(current.copy(phase = CallPhase.ANSWERING))
            }

            is CallEvent.RemoteDeviceSelected -> {
                // The first non-blank device id wins. For example, with a null deviceId, "a" is
                // stored; a repeat "a" is accepted with no change, and a later "b" is rejected.
                val peer = current.peer
                    ?: return reject(current, event, "selected device requires a peer")
                if (current.direction != CallDirection.OUTGOING ||
                    current.phase !in setOf(CallPhase.OUTGOING_RINGING, CallPhase.CONNECTING) ||
                    event.deviceId.isBlank()
                ) {
                    return reject(current, event, "selected device requires outgoing negotiation")
                }
                if (peer.deviceId != null && peer.deviceId != event.deviceId) {
                    return reject(current, event, "answering device already selected")
                }
                accept(current.copy(peer = peer.copy(deviceId = event.deviceId)))
            }

            // Being accepted again while already CONNECTING is allowed. Media flags may already be
            // set during ringing or answering, so promoteConnected can move this straight to
            // CONNECTED.
            CallEvent.CallAccepted -> {
                if (current.phase !in setOf(CallPhase.OUTGOING_RINGING, CallPhase.ANSWERING, CallPhase.CONNECTING)) {
                    return reject(current, event, "accepted requires ringing/answering/connecting")
                }
                accept(current.copy(phase = CallPhase.CONNECTING, media = current.media.copy(accepted = true)))
            }

            // The SDP flags are accepted only in SIGNALING through CONNECTING. IceDisconnected and
            // NetworkChanged never clear them, so they stay true across reconnects.
            CallEvent.LocalSdpInstalled -> {
                if (!current.isNegotiating()) return reject(current, event, "local SDP requires active negotiation")
                accept(current.copy(media = current.media.copy(localSdpInstalled = true)))
            }

            CallEvent.RemoteSdpInstalled -> {
                if (!current.isNegotiating()) return reject(current, event, "remote SDP requires active negotiation")
                accept(current.copy(media = current.media.copy(remoteSdpInstalled = true)))
            }

            // ICE, DTLS and media events are also taken during RECONNECTING so readiness can be
            // rebuilt there. Reaching CONNECTED from RECONNECTING still needs ReconnectRecovered,
            // because promoteConnected only promotes CONNECTING.
            CallEvent.IceConnected -> {
                if (!current.isNegotiatingOrReconnecting()) return reject(current, event, "ICE connected requires negotiation/reconnect")
                accept(current.copy(media = current.media.copy(iceConnected = true)))
            }

            CallEvent.DtlsReady -> {
                if (!current.isNegotiatingOrReconnecting()) return reject(current, event, "DTLS ready requires negotiation/reconnect")
                accept(current.copy(media = current.media.copy(dtlsReady = true)))
            }

            is CallEvent.MediaActive -> {
                if (!current.isNegotiatingOrReconnecting()) return reject(current, event, "media active requires negotiation/reconnect")
                // The elvis operator keeps the first connect time. A MediaActive during a later
                // reconnect leaves an existing timestamp as it is.
                accept(current.copy(
                    media = current.media.copy(mediaActive = true),
                    connectedAtEpochMs = current.connectedAtEpochMs ?: event.nowEpochMs,
                ))
            }

            CallEvent.IceDisconnected -> {
                // Only the three transport flags are cleared. accepted and both SDP flags survive,
                // so recovery needs just new ICE, DTLS and media events.
                if (current.phase != CallPhase.CONNECTED) return reject(current, event, "ICE disconnect requires CONNECTED")
                accept(
                    current.copy(
                        phase = CallPhase.RECONNECTING,
                        media = current.media.copy(
                            iceConnected = false,
                            dtlsReady = false,
                            mediaActive = false,
                        ),
                        reconnectAttempts = current.reconnectAttempts + 1,
                    ),
                )
            }

            is CallEvent.NetworkChanged -> {
                // Epochs must strictly increase. With current 3, an event with epoch 3 is rejected
                // and one with epoch 4 is accepted.
                if (event.networkEpoch <= current.networkEpoch) return reject(current, event, "network epoch must increase")
                // Outside these phases, only the epoch is recorded. Inside them, including a call
                // already in RECONNECTING, the transport flags are cleared and one more attempt is
                // counted.
                val active = current.phase in setOf(CallPhase.CONNECTING, CallPhase.CONNECTED, CallPhase.RECONNECTING)
                accept(
                    current.copy(
                        phase = if (active) CallPhase.RECONNECTING else current.phase,
                        media = if (active) {
                            current.media.copy(
                                iceConnected = false,
                                dtlsReady = false,
                                mediaActive = false,
                            )
                        } else current.media,
                        networkEpoch = event.networkEpoch,
                        reconnectAttempts = if (active) current.reconnectAttempts + 1 else current.reconnectAttempts,
                    ),
                )
            }

            CallEvent.ReconnectStarted -> {
                // Unlike IceDisconnected, this leaves the media flags alone. If they are all still
                // true, ReconnectRecovered can follow at once.
                if (current.phase !in setOf(CallPhase.CONNECTED, CallPhase.CONNECTING, CallPhase.RECONNECTING)) {
                    return reject(current, event, "reconnect requires active call")
                }
                accept(current.copy(phase = CallPhase.RECONNECTING, reconnectAttempts = current.reconnectAttempts + 1))
            }

            CallEvent.ReconnectRecovered -> {
                // media.connected requires all six readiness flags, not just the transport ones.
                if (current.phase != CallPhase.RECONNECTING || !current.media.connected) {
                    return reject(current, event, "reconnect recovery requires full media readiness")
                }
                accept(current.copy(phase = CallPhase.CONNECTED))
            }

            is CallEvent.ReconnectExhausted -> {
                if (current.phase != CallPhase.RECONNECTING) return reject(current, event, "reconnect exhaustion requires RECONNECTING")
                accept(current.copy(phase = CallPhase.FAILED, failureReason = event.reason))
            }

            CallEvent.MuteToggled -> {
                if (current.phase !in setOf(CallPhase.CONNECTING, CallPhase.CONNECTED, CallPhase.RECONNECTING)) {
                    return reject(current, event, "mute requires live call")
                }
                // Each event flips the flag, so two MuteToggled events cancel out.
                accept(current.copy(muted = !current.muted))
            }

            is CallEvent.EndRequested -> {
                if (current.phase in setOf(CallPhase.IDLE, CallPhase.ENDED)) return reject(current, event, "nothing to end")
                // A repeated end request while ENDING is accepted unchanged, so duplicate hang-ups
                // are not reported as invalid.
                if (current.phase == CallPhase.ENDING) return accept(current)
                // This also applies from FAILED, where LOCAL_ENDED overwrites the earlier failure
                // reason.
                accept(current.copy(phase = CallPhase.ENDING, failureReason = CallFailureReason.LOCAL_ENDED))
            }

            is CallEvent.RemoteEnded -> {
                if (current.phase in setOf(CallPhase.IDLE, CallPhase.ENDED)) return reject(current, event, "nothing to end")
                // Also accepted from ENDING and FAILED, in which case REMOTE_ENDED replaces any
                // earlier reason.
                accept(current.copy(phase = CallPhase.ENDING, failureReason = CallFailureReason.REMOTE_ENDED))
            }

            is CallEvent.EndCompleted -> {
                if (current.phase != CallPhase.ENDING && current.phase != CallPhase.FAILED) {
                    return reject(current, event, "end completion requires ENDING/FAILED")
                }
                // When coming from FAILED, this overwrites the endedAtEpochMs that Fail recorded.
                accept(current.copy(phase = CallPhase.ENDED, endedAtEpochMs = event.nowEpochMs))
            }

            is CallEvent.Fail -> {
                if (current.phase in setOf(CallPhase.IDLE, CallPhase.ENDED)) return reject(current, event, "cannot fail inactive call")
                // ENDING and FAILED are accepted here too, so a second Fail replaces both the
                // reason and the end time.
                accept(current.copy(phase = CallPhase.FAILED, failureReason = event.reason, endedAtEpochMs = event.nowEpochMs))
            }

            CallEvent.ResetToIdle -> {
                if (current.phase !in setOf(CallPhase.ENDED, CallPhase.FAILED)) return reject(current, event, "reset requires terminal state")
                // networkEpoch is kept so that, after reset, a NetworkChanged must still exceed
                // the last epoch seen.
                accept(CallSnapshot(networkEpoch = current.networkEpoch))
            }
        }
    }

    /**
     * Routing every accepted snapshot through here means no branch has to check for the CONNECTED
     * promotion itself.
     */
    private fun accept(snapshot: CallSnapshot): TransitionResult = TransitionResult.Accepted(promoteConnected(snapshot))

    /**
     * The snapshot passed in is returned as-is, alongside the event and reason that caused the
     * rejection.
     */
    private fun reject(snapshot: CallSnapshot, event: CallEvent, reason: String): TransitionResult =
        TransitionResult.Rejected(current = snapshot, event = event, reason = reason)

    private fun promoteConnected(snapshot: CallSnapshot): CallSnapshot =
        if (snapshot.phase == CallPhase.CONNECTING && snapshot.media.connected) {
            snapshot.copy(phase = CallPhase.CONNECTED)
        } else {
            snapshot
        }

    /**
     * Covers every phase from SIGNALING up to before CONNECTED, and gates the SDP events.
     */
    private fun CallSnapshot.isNegotiating(): Boolean =
        phase in setOf(CallPhase.SIGNALING, CallPhase.OUTGOING_RINGING, CallPhase.ANSWERING, CallPhase.CONNECTING)

    private fun CallSnapshot.isNegotiatingOrReconnecting(): Boolean = isNegotiating() || phase == CallPhase.RECONNECTING
}
