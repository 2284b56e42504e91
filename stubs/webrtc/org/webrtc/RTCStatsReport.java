/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc;

import java.util.Map;

/** The stats of a peer connection, keyed by stats id. */
public class RTCStatsReport {
  private final long timestampUs;
  private final Map<String, RTCStats> stats;

  public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
    this.timestampUs = timestampUs;
    this.stats = stats;
  }

  public double getTimestampUs() {
    return timestampUs;
  }

  public Map<String, RTCStats> getStatsMap() {
    return stats;
  }
}
