/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One side of a call's media negotiation. It writes a plain SDP offer or answer holding an m= line
 * for each added track or requested receive kind and holds the local and remote descriptions.
 * Transport is loopback only: once a local description is set it binds a UDP socket on 127.0.0.1
 * and offers it as its one host candidate (none when only relay candidates are allowed, as there is
 * no TURN server here); once a remote description is set it sends checks to the remote candidates
 * it is given. The first check answered makes ICE and the connection CONNECTED and announces the
 * remote tracks; then every 20 ms each enabled local track sends one small packet (a video track
 * only when its camera gave a frame since), and getStats reports what was sent and received; a
 * video packet received is one frame for the remote video track's sinks. Two connections in one
 * process (two users' call code) thus really connect to each other; one whose peer never answers
 * stays NEW.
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
  private volatile boolean closed;

  private static final Pattern CANDIDATE = Pattern.compile("\\S+ \\d+ udp \\d+ (\\S+) (\\d+) typ (\\w+)", Pattern.CASE_INSENSITIVE);
  private static final int MEDIA_INTERVAL_MS = 20;

  private final IceTransportsType transports;
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "webrtc-stand-in");
    thread.setDaemon(true);
    return thread;
  });
  private DatagramSocket socket;
  private volatile SocketAddress remoteAddress;
  private volatile boolean connected;
  private final Map<String, long[]> sent = new LinkedHashMap<>();
  private final Map<String, long[]> received = new LinkedHashMap<>();
  private final Map<String, MediaStreamTrack> remoteTracks = new java.util.concurrent.ConcurrentHashMap<>();

  PeerConnection(RTCConfiguration configuration, Observer observer) {
    this.observer = observer;
    this.transports = configuration == null ? IceTransportsType.ALL : configuration.iceTransportsType;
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
    gather();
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

  /**
   * A candidate is taken only once a remote description is set, as in WebRTC; a UDP candidate
   * is then checked (see the class comment) until answered or closed.
   */
  public boolean addIceCandidate(IceCandidate candidate) {
    if (closed || remoteDescription == null) return false;
    remoteCandidates.add(candidate);
    Matcher match = CANDIDATE.matcher(candidate.sdp == null ? "" : candidate.sdp);
    if (match.find()) {
      SocketAddress address = new InetSocketAddress(match.group(1), Integer.parseInt(match.group(2)));
      worker.execute(() -> check(address, 0));
    }
    return true;
  }

  public void restartIce() {}

  /** What this connection sent and received, per track kind, in WebRTC's stats shape. */
  public void getStats(RTCStatsCollectorCallback callback) {
    long now = System.nanoTime() / 1000;
    Map<String, RTCStats> stats = new HashMap<>();
    synchronized (sent) {
      for (Map.Entry<String, long[]> entry : sent.entrySet()) {
        Map<String, Object> members = new HashMap<>();
        members.put("kind", entry.getKey());
        members.put("packetsSent", entry.getValue()[0]);
        members.put("bytesSent", entry.getValue()[1]);
        stats.put("OT-" + entry.getKey(), new RTCStats(now, "outbound-rtp", "OT-" + entry.getKey(), members));
      }
      for (Map.Entry<String, long[]> entry : received.entrySet()) {
        Map<String, Object> members = new HashMap<>();
        members.put("kind", entry.getKey());
        members.put("packetsReceived", entry.getValue()[0]);
        members.put("bytesReceived", entry.getValue()[1]);
        members.put("packetsLost", 0L);
        members.put("jitter", 0.0);
        stats.put("IT-" + entry.getKey(), new RTCStats(now, "inbound-rtp", "IT-" + entry.getKey(), members));
      }
    }
    if (connected) {
      Map<String, Object> local = new HashMap<>();
      local.put("candidateType", "host");
      stats.put("CL", new RTCStats(now, "local-candidate", "CL", local));
      Map<String, Object> remote = new HashMap<>();
      remote.put("candidateType", "host");
      stats.put("CR", new RTCStats(now, "remote-candidate", "CR", remote));
      Map<String, Object> pair = new HashMap<>();
      pair.put("state", "succeeded");
      pair.put("localCandidateId", "CL");
      pair.put("remoteCandidateId", "CR");
      pair.put("currentRoundTripTime", 0.001);
      stats.put("CP", new RTCStats(now, "candidate-pair", "CP", pair));
      Map<String, Object> transport = new HashMap<>();
      transport.put("selectedCandidatePairId", "CP");
      stats.put("T", new RTCStats(now, "transport", "T", transport));
    }
    callback.onStatsDelivered(new RTCStatsReport(now, stats));
  }

  /** Ends the connection; like WebRTC's close(), it reports no state change to the observer. */
  public void close() {
    closed = true;
    signalingState = SignalingState.CLOSED;
    worker.shutdownNow();
    if (socket != null) socket.close();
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

  // Binds the loopback socket once and offers it as the host candidate.
  private void gather() {
    if (socket != null || transports == IceTransportsType.RELAY || transports == IceTransportsType.NONE) return;
    try {
      socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    } catch (IOException error) {
      return;
    }
    Thread reader = new Thread(this::receive, "webrtc-stand-in-receive");
    reader.setDaemon(true);
    reader.start();
    int port = socket.getLocalPort();
    worker.execute(() -> {
      observer.onIceGatheringChange(IceGatheringState.GATHERING);
      observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    });
  }

  // Sends a check every 50 ms for up to 10 s, until a check or its answer comes back.
  private void check(SocketAddress address, int attempt) {
    if (closed || connected || socket == null || attempt > 200) return;
    send(address, "CHECK");
    worker.schedule(() -> check(address, attempt + 1), 50, TimeUnit.MILLISECONDS);
  }

  private void send(SocketAddress address, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    try {
      socket.send(new DatagramPacket(bytes, bytes.length, address));
    } catch (IOException ignored) {
      // A closed socket or unreachable peer; checks are repeated and media is best effort.
    }
  }

  private void receive() {
    byte[] buffer = new byte[1500];
    while (!closed) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try {
        socket.receive(packet);
      } catch (IOException error) {
        return;
      }
      String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
      SocketAddress from = packet.getSocketAddress();
      if (text.equals("CHECK")) send(from, "CHECK-OK");
      if (text.startsWith("CHECK")) {
        if (remoteDescription != null && !connected) worker.execute(() -> connect(from));
      } else if (text.startsWith("MEDIA ")) {
        String kind = text.substring(6);
        synchronized (sent) {
          long[] counts = received.computeIfAbsent(kind, k -> new long[2]);
          counts[0]++;
          counts[1] += packet.getLength();
        }
        // A video packet is one frame of the other side's camera.
        MediaStreamTrack track = remoteTracks.get(kind);
        if (track instanceof VideoTrack) ((VideoTrack) track).deliver(new VideoFrame(0, System.nanoTime()));
      }
    }
  }

  // ICE and DTLS done: the remote tracks appear and media starts flowing.
  private void connect(SocketAddress address) {
    if (closed || connected) return;
    connected = true;
    remoteAddress = address;
    observer.onIceConnectionChange(IceConnectionState.CHECKING);
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onConnectionChange(PeerConnectionState.CONNECTING);
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
    for (String kind : kinds(remoteDescription.description)) {
      MediaStreamTrack track = "video".equals(kind) ? new VideoTrack("remote-" + kind) : new AudioTrack("remote-" + kind);
      remoteTracks.put(kind, track);
      RtpReceiver receiver = new RtpReceiver(track);
      observer.onAddTrack(receiver, new MediaStream[] {new MediaStream()});
      observer.onTrack(new RtpTransceiver(receiver));
    }
    worker.scheduleAtFixedRate(this::sendMedia, 0, MEDIA_INTERVAL_MS, TimeUnit.MILLISECONDS);
  }

  private void sendMedia() {
    if (closed) return;
    for (RtpSender sender : new ArrayList<>(senders)) {
      MediaStreamTrack track = sender.track();
      if (track.isDisposed() || !track.enabled()) continue;
      if (track instanceof VideoTrack && !((VideoTrack) track).takeFrames()) continue;
      String text = "MEDIA " + track.kind();
      send(remoteAddress, text);
      synchronized (sent) {
        long[] counts = sent.computeIfAbsent(track.kind(), k -> new long[2]);
        counts[0]++;
        counts[1] += text.length();
      }
    }
  }

  private static List<String> kinds(String sdp) {
    List<String> kinds = new ArrayList<>();
    for (String line : sdp.split("\r\n")) {
      if (line.startsWith("m=")) kinds.add(line.substring(2, line.indexOf(' ')));
    }
    return kinds;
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
