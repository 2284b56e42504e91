/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A view that shows a video track; here it is a plain SurfaceView that draws no frames. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private RendererCommon.RendererEvents rendererEvents;
  private boolean firstFrameReported;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    this.rendererEvents = rendererEvents;
    firstFrameReported = false;
  }

  public void setEnableHardwareScaler(boolean enabled) {}

  public void setMirror(boolean mirror) {}

  public void release() {
    rendererEvents = null;
  }

  @Override
  public void onFrame(VideoFrame frame) {
    if (!firstFrameReported && rendererEvents != null) {
      firstFrameReported = true;
      rendererEvents.onFirstFrameRendered();
    }
  }
}
