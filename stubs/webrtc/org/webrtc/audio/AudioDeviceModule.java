/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc.audio;

/** The audio device a PeerConnectionFactory plays and records through. */
public interface AudioDeviceModule {
  void release();

  void setSpeakerMute(boolean mute);

  void setMicrophoneMute(boolean mute);
}
