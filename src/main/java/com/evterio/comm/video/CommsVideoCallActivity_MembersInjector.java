/*
 * Sets the videoRuntime field of a CommsVideoCallActivity from a stored provider. The
 * injectMembers method reads the provider and delegates to the static injectVideoRuntime, which
 * performs the assignment.
 */
package com.evterio.comm.video;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class CommsVideoCallActivity_MembersInjector implements MembersInjector<CommsVideoCallActivity> {
  private final Provider<VideoSidecarRuntime> videoRuntimeProvider;

  public CommsVideoCallActivity_MembersInjector(
      Provider<VideoSidecarRuntime> videoRuntimeProvider) {
    this.videoRuntimeProvider = videoRuntimeProvider;
  }

  public static MembersInjector<CommsVideoCallActivity> create(
      Provider<VideoSidecarRuntime> videoRuntimeProvider) {
    return new CommsVideoCallActivity_MembersInjector(videoRuntimeProvider);
  }

  @Override
  public void injectMembers(CommsVideoCallActivity instance) {
    // The provider is read on every injection, so injecting twice may set a different runtime
    // unless the provider is scoped.
    injectVideoRuntime(instance, videoRuntimeProvider.get());
  }

  public static void injectVideoRuntime(CommsVideoCallActivity instance,
      VideoSidecarRuntime videoRuntime) {
    // This writes the field directly, so videoRuntime must not be private. It is only set once
    // injection runs, and stays unset until then.
    instance.videoRuntime = videoRuntime;
  }
}
