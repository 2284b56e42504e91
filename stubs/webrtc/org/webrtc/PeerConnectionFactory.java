/*
 * Stand-in for the WebRTC library (org.webrtc from io.getstream:stream-webrtc-android 1.3.8),
 * whose native library is built for phones and can't load here. Plain Java with no native calls,
 * holding only the org.webrtc members the app's call code uses.
 */
package org.webrtc;

import org.webrtc.audio.AudioDeviceModule;

/**
 * Creates peer connections, sources and tracks. initialize() loads no native library here; it
 * only marks the library ready.
 */
public class PeerConnectionFactory {
  /** What initialize() is given. */
  public static class InitializationOptions {
    final android.content.Context applicationContext;
    final boolean enableInternalTracer;

    private InitializationOptions(android.content.Context applicationContext, boolean enableInternalTracer) {
      this.applicationContext = applicationContext;
      this.enableInternalTracer = enableInternalTracer;
    }

    public static Builder builder(android.content.Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final android.content.Context applicationContext;
      private boolean enableInternalTracer;

      Builder(android.content.Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        this.enableInternalTracer = enableInternalTracer;
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(applicationContext, enableInternalTracer);
      }
    }
  }

  /** Collects the audio device and codecs, then builds the factory. */
  public static class Builder {
    private AudioDeviceModule audioDeviceModule;
    private VideoEncoderFactory videoEncoderFactory;
    private VideoDecoderFactory videoDecoderFactory;

    private Builder() {}

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      this.audioDeviceModule = audioDeviceModule;
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      this.videoEncoderFactory = videoEncoderFactory;
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      this.videoDecoderFactory = videoDecoderFactory;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  private static volatile boolean initialized;

  private PeerConnectionFactory() {}

  public static Builder builder() {
    return new Builder();
  }

  public static void initialize(InitializationOptions options) {
    initialized = true;
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(rtcConfig, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    VideoTrack track = new VideoTrack(id);
    source.attach(track);
    return track;
  }
}
