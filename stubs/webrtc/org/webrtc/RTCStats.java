/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc;

import java.util.Map;

/** One entry of a stats report: its id, type and members. */
public class RTCStats {
  private final long timestampUs;
  private final String type;
  private final String id;
  private final Map<String, Object> members;

  public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
    this.timestampUs = timestampUs;
    this.type = type;
    this.id = id;
    this.members = members;
  }

  public double getTimestampUs() {
    return timestampUs;
  }

  public String getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> getMembers() {
    return members;
  }
}
