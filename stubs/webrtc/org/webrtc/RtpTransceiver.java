/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc;

/** A sender and receiver pair for one media section. */
public class RtpTransceiver {
  private final RtpReceiver receiver;

  RtpTransceiver(RtpReceiver receiver) {
    this.receiver = receiver;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }
}
