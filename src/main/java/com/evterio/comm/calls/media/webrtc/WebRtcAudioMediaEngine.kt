/*
 * Runs one audio-only WebRTC peer connection per call session, turning the callback-based
 * offer/answer API into suspending calls and publishing connection, candidate and stats events on
 * a shared flow. Call prepare before any other session method; it tears down the earlier session,
 * bumps the generation counter and builds a fresh peer connection with a local audio track. Each
 * peer-connection observer and stats request captures the generation current when it was made.
 * emitMedia drops events from an older generation or when no session config is set, so late
 * callbacks from a closed session are never published. After the connection comes up or a remote
 * track arrives, a loop samples stats once per interval and emits them, plus a single MediaActive
 * signal.
 */
package com.evterio.comm.calls.media.webrtc

import android.content.Context

import com.evterio.comm.calls.api.CandidateType
import com.evterio.comm.calls.api.IceServerConfig
import com.evterio.comm.calls.api.MediaEngine
import com.evterio.comm.calls.api.MediaEvent
import com.evterio.comm.calls.api.MediaSessionConfig

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

class WebRtcAudioMediaEngine(context: Context) : MediaEngine {
  private val appContext = context.applicationContext
  /**
   * SupervisorJob keeps a failed stats coroutine from cancelling the scope, and
   * Dispatchers.Default keeps the polling loop off the caller's thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * tryEmit never suspends; while collectors lag, up to 128 events wait in this buffer, and once
   * it is full tryEmit returns false and the event is dropped. With no collector and no replay,
   * emitted events are not kept.
   */
  private val mutableEvents = MutableSharedFlow<MediaEvent>(
    extraBufferCapacity = 128,
  )

  override val events: Flow<MediaEvent> = mutableEvents.asSharedFlow()

  private var factory: PeerConnectionFactory? = null
  private var audioDeviceModule: AudioDeviceModule? = null
  private var peerConnection: PeerConnection? = null
  private var audioSource: AudioSource? = null
  private var audioTrack: AudioTrack? = null
  private var statsJob: Job? = null

  /**
   * Raised by every closeSession; callbacks compare their captured value to it to tell whether
   * their session is still current. Volatile because WebRTC callbacks and the stats loop read it
   * from other threads.
   */
  @Volatile
  private var generation: Long = 0
  @Volatile
  private var sessionConfig: MediaSessionConfig? = null
  /**
   * Ensures MediaActive is emitted at most once per session; reset in both prepare and
   * closeSession.
   */
  private var mediaActiveEmitted = false
  /**
   * Last combined byte count and its timestamp, used to derive bitrate; null means no earlier
   * sample in this session, so the first Stats event has a null bitrate.
   */
  private var previousBytesTotal: Long? = null
  private var previousStatsAtMs: Long? = null

  override suspend fun prepare(config: MediaSessionConfig) {
    closeSession()
    sessionConfig = config
    // Read after closeSession has bumped the counter, so this value belongs to the new session and
    // to no earlier one.
    val localGeneration = generation

    // The factory and audio device module are built once and reused across sessions; closeSession
    // never disposes them.
    ensureFactory()
    mediaActiveEmitted = false
    previousBytesTotal = null
    previousStatsAtMs = null

    val iceServers = config.iceServers.map { it.toWebRtcIceServer() }
    val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
      sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
      continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
      // relayOnly limits ICE to relay candidates, so media flows only through the configured TURN
      // servers.
      iceTransportsType = if (config.relayOnly) {
        PeerConnection.IceTransportsType.RELAY
      } else {
        PeerConnection.IceTransportsType.ALL
      }
      // Gather TCP candidates as well.
      tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
    }

    // The observer is bound to this session's generation, so its events stop publishing once a
    // later closeSession runs.
    val pc = requireNotNull(factory).createPeerConnection(rtcConfig, observer(localGeneration))
      ?: throw IllegalStateException("PeerConnection creation failed")
    peerConnection = pc

    val constraints = MediaConstraints()
    audioSource = requireNotNull(factory).createAudioSource(constraints)
    audioTrack = requireNotNull(factory).createAudioTrack(AUDIO_TRACK_ID, audioSource)

    // The track joins a single stream id; a null sender becomes an exception, and the already
    // created peer connection is torn down on the next close or prepare.
    val sender = pc.addTrack(audioTrack, listOf(AUDIO_STREAM_ID))
    if (sender == null) {
      throw IllegalStateException("Unable to add local audio track")
    }
  }

  /**
   * The offer is applied locally before its SDP is returned; from then on local candidates arrive
   * as LocalIceCandidate events.
   */
  override suspend fun createOffer(): String {
    val pc = requirePeer()
    val offer = createDescription(pc, isOffer = true)
    setLocalDescription(pc, offer)
    return offer.description
  }

  /**
   * The remote offer must be set before createAnswer runs, since the answer is built against it.
   */
  override suspend fun acceptOfferAndCreateAnswer(offerSdp: String): String {
    val pc = requirePeer()
    val remote = SessionDescription(SessionDescription.Type.OFFER, offerSdp)
    setRemoteDescription(pc, remote)

    val answer = createDescription(pc, isOffer = false)
    setLocalDescription(pc, answer)
    return answer.description
  }

  override suspend fun applyAnswer(answerSdp: String) {
    val pc = requirePeer()
    setRemoteDescription(
      pc,
      SessionDescription(SessionDescription.Type.ANSWER, answerSdp),
    )
  }

  /**
   * A rejected candidate throws before any event is emitted; an accepted one is reported with its
   * type parsed from the candidate text.
   */
  override suspend fun addRemoteIceCandidate(sdpMid: String?, sdpMLineIndex: Int, candidate: String) {
    val pc = requirePeer()
    val ok = pc.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, candidate))
    if (!ok) {
      throw IllegalStateException("Remote ICE candidate rejected")
    }
    emitMedia(generation, MediaEvent.RemoteCandidateObserved(candidateType = candidateType(candidate)))
  }

  /**
   * restartIce flags the connection so the next offer carries new ICE credentials; the caller must
   * send this offer and later pass the peer's reply to applyAnswer.
   */
  override suspend fun restartIce(): String {
    val pc = requirePeer()
    pc.restartIce()
    return createOffer()
  }

  /**
   * Mute toggles the track's enabled flag; the track stays attached, so no renegotiation is
   * needed.
   */
  override suspend fun setMuted(muted: Boolean) {
    val track = requireNotNull(audioTrack) { "Audio track not prepared" }
    track.setEnabled(!muted)
  }

  override suspend fun close() {
    closeSession()
  }

  private fun ensureFactory() {
    if (factory != null) {
      return
    }

    // Process-wide WebRTC initialization must come before the first factory is built.
    initializeWebRtcOnce(appContext)

    val adm = JavaAudioDeviceModule
      .builder(appContext)
      .createAudioDeviceModule()

    audioDeviceModule = adm
    factory = PeerConnectionFactory
      .builder()
      .setAudioDeviceModule(adm)
      .createPeerConnectionFactory()
  }

  /**
   * The generation bump comes first so any in-flight callback or stats result is discarded. Each
   * close and dispose is wrapped in runCatching so one failure cannot stop the remaining teardown.
   */
  private fun closeSession() {
    generation += 1
    sessionConfig = null
    statsJob?.cancel()
    statsJob = null

    runCatching { peerConnection?.close() }
    runCatching { peerConnection?.dispose() }
    peerConnection = null

    runCatching { audioTrack?.dispose() }
    audioTrack = null

    runCatching { audioSource?.dispose() }
    audioSource = null

    mediaActiveEmitted = false
  }

  private fun observer(epoch: Long): PeerConnection.Observer {
    return object : PeerConnection.Observer {
      override fun onSignalingChange(newState: PeerConnection.SignalingState) {
      }

      override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        when (newState) {
          PeerConnection.IceConnectionState.CONNECTED,
          PeerConnection.IceConnectionState.COMPLETED -> emitMedia(epoch, MediaEvent.IceConnected)
          PeerConnection.IceConnectionState.DISCONNECTED -> emitMedia(epoch, MediaEvent.IceDisconnected)
          PeerConnection.IceConnectionState.FAILED -> emitMedia(epoch, MediaEvent.Failed("ICE_FAILED"))
          else -> Unit
        }
      }

      override fun onIceConnectionReceivingChange(receiving: Boolean) {
      }

      override fun onIceCandidate(candidate: IceCandidate) {
        emitMedia(
          epoch,
          MediaEvent.LocalIceCandidate(
            candidateType = candidateType(candidate.sdp),
            sdpMid = candidate.sdpMid,
            sdpMLineIndex = candidate.sdpMLineIndex,
            candidate = candidate.sdp,
          ),
        )
      }

      override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
      }

      override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        when (newState) {
          PeerConnection.PeerConnectionState.CONNECTED -> {
            emitMedia(epoch, MediaEvent.DtlsReady)
            // Checked here as well as in emitMedia, because the stats loop is started directly
            // rather than through an event.
            if (epoch == generation) {
              startStatsMonitor()
            }
          }
          PeerConnection.PeerConnectionState.DISCONNECTED -> emitMedia(epoch, MediaEvent.IceDisconnected)
          PeerConnection.PeerConnectionState.FAILED -> emitMedia(epoch, MediaEvent.Failed("PEER_CONNECTION_FAILED"))
          else -> Unit
        }
      }

      override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
      }

      override fun onAddStream(stream: MediaStream) {
      }

      override fun onRemoveStream(stream: MediaStream) {
      }

      override fun onDataChannel(dataChannel: DataChannel) {
      }

      override fun onRenegotiationNeeded() {
      }

      override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
        // A remote track from a stale session must not start polling for the current one.
        if (epoch != generation) {
          return
        }
        startStatsMonitor()
      }
    }
  }

  /**
   * Both the CONNECTED state and onAddTrack call this; the isActive check keeps a second call from
   * starting a second loop.
   */
  private fun startStatsMonitor() {
    if (statsJob?.isActive == true) {
      return
    }

    statsJob = scope.launch {
      // The loop stops on cancellation from closeSession or once peerConnection has been cleared.
      while (isActive && peerConnection != null) {
        collectStats()
        delay(STATS_INTERVAL_MS)
      }
    }
  }

  private fun collectStats() {
    val pc = peerConnection ?: return
    val epoch = generation
    // getStats answers asynchronously, so the session may have closed or been replaced in the
    // meantime; the generation and identity checks drop such reports.
    pc.getStats { report ->
      if (epoch != generation || peerConnection !== pc) {
        return@getStats
      }

      var packetsSent = 0L
      var packetsReceived = 0L
      var packetsLost = 0L
      var bytesSent = 0L
      var bytesReceived = 0L
      var rttMs: Double? = null
      var jitterMs: Double? = null

      // Packet and byte counters are summed over every audio RTP entry. Jitter keeps the last
      // inbound entry's value, converted from seconds to milliseconds. Kind falls back to
      // mediaType when the entry has no kind member.
      for (stats in report.statsMap.values) {
        val members = stats.members
        val kind = members["kind"]?.toString() ?: members["mediaType"]?.toString()

        if (kind == "audio" && stats.type == "outbound-rtp") {
          packetsSent += (members["packetsSent"] as? Number)?.toLong() ?: 0L
          bytesSent += (members["bytesSent"] as? Number)?.toLong() ?: 0L
        }

        if (kind == "audio" && stats.type == "inbound-rtp") {
          packetsReceived += (members["packetsReceived"] as? Number)?.toLong() ?: 0L
          packetsLost += (members["packetsLost"] as? Number)?.toLong() ?: 0L
          jitterMs = (members["jitter"] as? Number)?.toDouble()?.let { it * 1000.0 }
          bytesReceived += (members["bytesReceived"] as? Number)?.toLong() ?: 0L
        }

        // RTT comes from the last succeeded candidate pair, converted from seconds to
        // milliseconds; it stays null when no pair has succeeded.
        if (stats.type == "candidate-pair") {
          val state = members["state"]?.toString()
          if (state == "succeeded") {
            rttMs = (members["currentRoundTripTime"] as? Number)?.toDouble()?.let { it * 1000.0 }
          }
        }
      }

      // The selected pair is found through the transport's selectedCandidatePairId, then each
      // side's candidate id leads to its candidateType; any missing link leaves that type null.
      val transport = report.statsMap.values.firstOrNull { it.type == "transport" }
      val selectedPairId = transport?.members?.get("selectedCandidatePairId")?.toString()
      val selectedPair = selectedPairId?.let { report.statsMap[it] }

      val localCandidateId = selectedPair?.members?.get("localCandidateId")?.toString()
      val localCandidateType = localCandidateId?.let { report.statsMap[it] }?.members?.get("candidateType")?.toString()

      val remoteCandidateId = selectedPair?.members?.get("remoteCandidateId")?.toString()
      val remoteCandidateType = remoteCandidateId?.let { report.statsMap[it] }?.members?.get("candidateType")?.toString()

      val now = System.currentTimeMillis()
      val previousBytes = previousBytesTotal
      val previousAt = previousStatsAtMs
      // Bitrate covers both directions. For example, a previous total of 10,000 bytes, a current
      // total of 14,000 and 1,000 ms elapsed give 4,000 × 8,000 / 1,000 = 32,000 bps. A shrinking
      // total counts as zero bytes, and zero elapsed time gives null.
      val bitrateBps = if (previousBytes != null && previousAt != null) {
        val elapsedMs = now - previousAt
        if (elapsedMs > 0) {
          val deltaBytes = (bytesSent + bytesReceived - previousBytes).coerceAtLeast(0)
          (deltaBytes * 8_000L) / elapsedMs
        } else {
          null
        }
      } else {
        null
      }

      previousBytesTotal = bytesSent + bytesReceived
      previousStatsAtMs = now

      // Loss is lost / (received + lost); for example, 990 received and 10 lost give 1.0 percent.
      // With no packets the value is null, not zero.
      val packetsTotal = packetsReceived + packetsLost
      val lossPct = if (packetsTotal > 0) (packetsLost.toDouble() * 100.0) / packetsTotal.toDouble() else null

      emitMedia(
        epoch,
        MediaEvent.Stats(
          rttMs = rttMs,
          jitterMs = jitterMs,
          packetLossPercent = lossPct,
          bitrateBps = bitrateBps,
          packetsSent = packetsSent,
          packetsReceived = packetsReceived,
          selectedLocalCandidateType = localCandidateType,
          selectedRemoteCandidateType = remoteCandidateType,
        ),
      )

      // Only fires once packets have moved in both directions; one-way traffic never marks media
      // as active.
      if (!mediaActiveEmitted && packetsSent > 0 && packetsReceived > 0) {
        mediaActiveEmitted = true
        emitMedia(epoch, MediaEvent.MediaActive)
      }
    }
  }

  /**
   * Wraps the event with the session's call and session ids. Returns false when no config is set,
   * when the epoch is stale, or when the buffer is full.
   */
  private fun emitMedia(epoch: Long, event: MediaEvent): Boolean {
    val config = sessionConfig ?: return false
    if (epoch != generation) {
      return false
    }
    return mutableEvents.tryEmit(
      MediaEvent.Session(
        callId = config.callId,
        sessionId = config.sessionId,
        event = event,
      ),
    )
  }

  /**
   * Bridges one create call to a suspending result; the set callbacks do nothing here. The
   * isActive checks keep a callback from resuming a coroutine that was already cancelled or
   * resumed.
   */
  private suspend fun createDescription(
    peer: PeerConnection,
    isOffer: Boolean,
  ): SessionDescription = suspendCancellableCoroutine { cont ->
    val observer = object : SdpObserver {
      override fun onCreateSuccess(description: SessionDescription) {
        if (cont.isActive) {
          cont.resume(description)
        }
      }

      override fun onSetSuccess() {
      }

      override fun onCreateFailure(error: String) {
        if (cont.isActive) {
          cont.resumeWithException(IllegalStateException(error))
        }
      }

      override fun onSetFailure(error: String) {
      }
    }

    // OfferToReceiveAudio is passed for both offers and answers.
    val constraints = MediaConstraints().apply {
      mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
    }

    if (isOffer) {
      peer.createOffer(observer, constraints)
    } else {
      peer.createAnswer(observer, constraints)
    }
  }

  /**
   * Resumes only on the set callbacks; a set failure is rethrown as IllegalStateException carrying
   * WebRTC's error text.
   */
  private suspend fun setLocalDescription(peer: PeerConnection, description: SessionDescription) {
    suspendCancellableCoroutine<Unit> { cont ->
      peer.setLocalDescription(object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {
        }

        override fun onSetSuccess() {
          if (cont.isActive) {
            cont.resume(Unit)
          }
        }

        override fun onCreateFailure(error: String) {
        }

        override fun onSetFailure(error: String) {
          if (cont.isActive) {
            cont.resumeWithException(IllegalStateException(error))
          }
        }
      }, description)
    }
  }

  /**
   * Same bridge as setLocalDescription, applied to the remote side.
   */
  private suspend fun setRemoteDescription(peer: PeerConnection, description: SessionDescription) {
    suspendCancellableCoroutine<Unit> { cont ->
      peer.setRemoteDescription(object : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {
        }

        override fun onSetSuccess() {
          if (cont.isActive) {
            cont.resume(Unit)
          }
        }

        override fun onCreateFailure(error: String) {
        }

        override fun onSetFailure(error: String) {
          if (cont.isActive) {
            cont.resumeWithException(IllegalStateException(error))
          }
        }
      }, description)
    }
  }

  /**
   * Throws IllegalArgumentException before prepare and after close, since closeSession clears the
   * peer.
   */
  private fun requirePeer(): PeerConnection {
    return requireNotNull(peerConnection) { "MediaEngine not prepared" }
  }

  /**
   * username and credential are set only when present, so servers without credentials get none.
   */
  private fun IceServerConfig.toWebRtcIceServer(): PeerConnection.IceServer {
    val builder = PeerConnection.IceServer.builder(urls)
    username?.let(builder::setUsername)
    credential?.let(builder::setPassword)
    return builder.createIceServer()
  }

  /**
   * Looks for the "typ <kind>" token in the candidate text, ignoring case; the word boundaries
   * keep longer words from matching. For example, a line ending "typ srflx raddr" maps to SRFLX,
   * and a line without any typ token maps to UNKNOWN.
   */
  private fun candidateType(candidate: String): CandidateType {
    val t = when {
      Regex("\\btyp\\s+relay\\b", RegexOption.IGNORE_CASE).containsMatchIn(candidate) -> CandidateType.RELAY
      Regex("\\btyp\\s+srflx\\b", RegexOption.IGNORE_CASE).containsMatchIn(candidate) -> CandidateType.SRFLX
      Regex("\\btyp\\s+prflx\\b", RegexOption.IGNORE_CASE).containsMatchIn(candidate) -> CandidateType.PRFLX
      Regex("\\btyp\\s+host\\b", RegexOption.IGNORE_CASE).containsMatchIn(candidate) -> CandidateType.HOST
      else -> CandidateType.UNKNOWN
    }
    return t
  }

  private companion object {
    const val AUDIO_TRACK_ID = "calls-v2-audio-track"
    const val AUDIO_STREAM_ID = "calls-v2-audio-stream"
    const val STATS_INTERVAL_MS = 1_000L

    /**
     * Shared by every engine in the process; compareAndSet lets only the first caller run
     * initialize.
     */
    val initialized = AtomicBoolean(false)

    fun initializeWebRtcOnce(context: Context) {
      if (!initialized.compareAndSet(false, true)) {
        return
      }

      val options = PeerConnectionFactory
        .InitializationOptions
        .builder(context)
        .setEnableInternalTracer(false)
        .createInitializationOptions()
      PeerConnectionFactory.initialize(options)
    }
  }
}
