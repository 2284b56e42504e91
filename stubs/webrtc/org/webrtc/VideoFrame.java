/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc;

/** One video frame; only its rotation and timestamp are kept here. */
public class VideoFrame {
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(int rotation, long timestampNs) {
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }
}
