/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Camera video for a VideoTrack; its capturer observer takes the frames a capturer delivers. */
public class VideoSource extends MediaSource {
  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {}

    @Override
    public void onCapturerStopped() {}

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      for (VideoTrack track : tracks) track.deliver(frame);
    }
  };
  private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

  VideoSource() {}

  /** A track made from this source shows what its capturer captures. */
  void attach(VideoTrack track) {
    tracks.add(track);
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }
}
