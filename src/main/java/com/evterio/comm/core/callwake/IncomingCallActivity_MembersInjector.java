/*
 * Sets the runtime and videoRuntime fields of an IncomingCallActivity once Android has created it.
 * injectMembers takes a CallsV2Runtime and a VideoSidecarRuntime from the stored providers and
 * writes them through two static setters. The setters can also be used directly with values
 * already resolved.
 */
package com.evterio.comm.core.callwake;

import com.evterio.comm.calls.integration.CallsV2Runtime;
import com.evterio.comm.video.VideoSidecarRuntime;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class IncomingCallActivity_MembersInjector implements MembersInjector<IncomingCallActivity> {
  private final Provider<CallsV2Runtime> runtimeProvider;

  private final Provider<VideoSidecarRuntime> videoRuntimeProvider;

  public IncomingCallActivity_MembersInjector(Provider<CallsV2Runtime> runtimeProvider,
      Provider<VideoSidecarRuntime> videoRuntimeProvider) {
    this.runtimeProvider = runtimeProvider;
    this.videoRuntimeProvider = videoRuntimeProvider;
  }

  public static MembersInjector<IncomingCallActivity> create(
      Provider<CallsV2Runtime> runtimeProvider, Provider<VideoSidecarRuntime> videoRuntimeProvider) {
    return new IncomingCallActivity_MembersInjector(runtimeProvider, videoRuntimeProvider);
  }

  @Override
  public void injectMembers(IncomingCallActivity instance) {
    // The call runtime is injected before the video runtime. Neither setter reads the other field,
    // so the order does not change the result.
    injectRuntime(instance, runtimeProvider.get());
    injectVideoRuntime(instance, videoRuntimeProvider.get());
  }

  public static void injectRuntime(IncomingCallActivity instance, CallsV2Runtime runtime) {
    instance.runtime = runtime;
  }

  public static void injectVideoRuntime(IncomingCallActivity instance,
      VideoSidecarRuntime videoRuntime) {
    instance.videoRuntime = videoRuntime;
  }
}
