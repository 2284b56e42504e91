/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One side of a call's media negotiation. It writes a plain SDP offer or answer holding an m= line
 * for each added track or requested receive kind, holds the local and remote descriptions, and
 * accepts remote ICE candidates once a remote description is set. It reaches no network, so it
 * gathers no candidates of its own and its connection stays NEW until closed.
 */
public class PeerConnection {
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

  public enum TcpCandidatePolicy { ENABLED, DISABLED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  /** Receives the connection's state changes, candidates and remote tracks. */
  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  /** A STUN or TURN server with its credentials. */
  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) {
      return new Builder(Collections.singletonList(url));
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        this.urls = new ArrayList<>(urls);
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(Collections.unmodifiableList(urls), username, password);
      }
    }
  }

  /** The connection's settings. */
  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private static final AtomicLong SESSION_IDS = new AtomicLong(1);

  private final Observer observer;
  private final List<RtpSender> senders = new ArrayList<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private boolean closed;

  PeerConnection(RTCConfiguration configuration, Observer observer) {
    this.observer = observer;
  }

  public SessionDescription getLocalDescription() {
    return localDescription;
  }

  public SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public SignalingState signalingState() {
    return signalingState;
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    if (closed || track == null) return null;
    RtpSender sender = new RtpSender(track);
    senders.add(sender);
    return sender;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (closed) {
      sdpObserver.onCreateFailure("PeerConnection is closed");
      return;
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(constraints)));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
      sdpObserver.onCreateFailure("CreateAnswer needs a remote offer");
      return;
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(constraints)));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    SignalingState next = nextState(description.type, true);
    if (closed || next == null) {
      sdpObserver.onSetFailure("Local " + description.type.canonicalForm() + " not allowed in " + signalingState);
      return;
    }
    localDescription = description;
    changeSignalingState(next);
    sdpObserver.onSetSuccess();
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    SignalingState next = nextState(description.type, false);
    if (closed || next == null) {
      sdpObserver.onSetFailure("Remote " + description.type.canonicalForm() + " not allowed in " + signalingState);
      return;
    }
    remoteDescription = description;
    changeSignalingState(next);
    sdpObserver.onSetSuccess();
  }

  /** A candidate is taken only once a remote description is set, as in WebRTC. */
  public boolean addIceCandidate(IceCandidate candidate) {
    if (closed || remoteDescription == null) return false;
    remoteCandidates.add(candidate);
    return true;
  }

  public void restartIce() {}

  /** Delivers the (empty) stats of this connection: nothing is sent or received here. */
  public void getStats(RTCStatsCollectorCallback callback) {
    callback.onStatsDelivered(new RTCStatsReport(System.nanoTime() / 1000, new HashMap<>()));
  }

  /** Ends the connection; like WebRTC's close(), it reports no state change to the observer. */
  public void close() {
    closed = true;
    signalingState = SignalingState.CLOSED;
  }

  public void dispose() {
    close();
    for (RtpSender sender : senders) {
      sender.track().dispose();
    }
    senders.clear();
  }

  // Offer/answer state rules: an offer starts a negotiation from STABLE, and the answer to it
  // comes from the other side and returns to STABLE.
  private SignalingState nextState(SessionDescription.Type type, boolean local) {
    switch (type) {
      case OFFER:
        if (signalingState != SignalingState.STABLE) return null;
        return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
      case ANSWER:
      case PRANSWER:
        SignalingState expected = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (signalingState != expected) return null;
        return SignalingState.STABLE;
      default:
        return SignalingState.STABLE;
    }
  }

  private void changeSignalingState(SignalingState next) {
    if (signalingState == next) return;
    signalingState = next;
    observer.onSignalingChange(next);
  }

  // One m= section per local track kind, plus the kinds the constraints ask to receive.
  private String sdp(MediaConstraints constraints) {
    List<String> kinds = new ArrayList<>();
    for (RtpSender sender : senders) {
      if (!kinds.contains(sender.track().kind())) kinds.add(sender.track().kind());
    }
    if (constraints != null) {
      for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
        String kind = pair.getKey().replace("OfferToReceive", "").toLowerCase(Locale.ROOT);
        if ("true".equals(pair.getValue()) && !kinds.contains(kind)) kinds.add(kind);
      }
    }
    StringBuilder text = new StringBuilder()
        .append("v=0\r\n")
        .append("o=- ").append(SESSION_IDS.getAndIncrement()).append(" 2 IN IP4 127.0.0.1\r\n")
        .append("s=-\r\n")
        .append("t=0 0\r\n");
    for (int index = 0; index < kinds.size(); index++) {
      String kind = kinds.get(index);
      text.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append("audio".equals(kind) ? "111" : "96").append("\r\n")
          .append("c=IN IP4 0.0.0.0\r\n")
          .append("a=mid:").append(index).append("\r\n")
          .append("a=sendrecv\r\n");
    }
    return text.toString();
  }
}
