/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** A track of video frames, delivered to the sinks added to it. */
public class VideoTrack extends MediaStreamTrack {
  private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();
  private final java.util.concurrent.atomic.AtomicBoolean framesToSend = new java.util.concurrent.atomic.AtomicBoolean();

  VideoTrack(String id) {
    super(id, VIDEO_TRACK_KIND);
  }

  public void addSink(VideoSink sink) {
    sinks.add(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  /** Hands a frame (from the camera, or received from the other side) to the track's sinks while it is enabled. */
  void deliver(VideoFrame frame) {
    if (isDisposed() || !enabled()) return;
    framesToSend.set(true);
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }

  /** Whether a frame came in since the last ask: a connection sends video only while the camera gives frames. */
  boolean takeFrames() {
    return framesToSend.getAndSet(false);
  }

  @Override
  public void dispose() {
    sinks.clear();
    super.dispose();
  }
}
