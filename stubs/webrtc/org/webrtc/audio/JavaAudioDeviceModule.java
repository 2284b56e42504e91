/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc.audio;

import android.content.Context;

/** The Java audio device; here it plays and records nothing, and only keeps its mute flags. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static class Builder {
    private Builder(Context context) {}

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  private boolean speakerMute;
  private boolean microphoneMute;

  private JavaAudioDeviceModule() {}

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  @Override
  public void release() {}

  @Override
  public void setSpeakerMute(boolean mute) {
    speakerMute = mute;
  }

  @Override
  public void setMicrophoneMute(boolean mute) {
    microphoneMute = mute;
  }
}
