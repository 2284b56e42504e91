/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The device's camera, as the enumerators hand it out: once started it captures a frame at the
 * rate asked (each a VideoFrame with its time, no pixels) into the observer it was initialized
 * with, until stopped.
 */
class StandInCameraCapturer implements CameraVideoCapturer {
  private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "stand-in-camera");
    thread.setDaemon(true);
    return thread;
  });
  private CapturerObserver observer;
  private ScheduledFuture<?> capture;

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context applicationContext, CapturerObserver capturerObserver) {
    observer = capturerObserver;
  }

  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    if (capture != null || observer == null) return;
    observer.onCapturerStarted(true);
    long interval = 1000L / Math.max(1, framerate);
    capture = clock.scheduleAtFixedRate(() -> observer.onFrameCaptured(new VideoFrame(0, System.nanoTime())), 0, interval, TimeUnit.MILLISECONDS);
  }

  @Override
  public synchronized void stopCapture() {
    if (capture == null) return;
    capture.cancel(false);
    capture = null;
    observer.onCapturerStopped();
  }

  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler) {
    if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(true);
  }

  @Override
  public void dispose() {
    stopCapture();
    clock.shutdownNow();
  }
}
