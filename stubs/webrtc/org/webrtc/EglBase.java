/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc;

/** The shared rendering context handed to codecs and renderers; nothing is drawn here. */
public interface EglBase {
  interface Context {
    long NO_CONTEXT = 0;

    long getNativeEglContext();
  }

  static EglBase create() {
    final Context context = () -> Context.NO_CONTEXT;
    return new EglBase() {
      @Override
      public Context getEglBaseContext() {
        return context;
      }

      @Override
      public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}
