/*
 * Builds a CallFeedbackAudio from a single CallsV2Runtime provider. get() asks the provider on
 * every call and constructs a new CallFeedbackAudio each time. newInstance lets callers pass a
 * runtime directly.
 */
package com.evterio.comm.feature.call.feedback;

import com.evterio.comm.calls.integration.CallsV2Runtime;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallFeedbackAudio_Factory implements Factory<CallFeedbackAudio> {
  private final Provider<CallsV2Runtime> runtimeProvider;

  public CallFeedbackAudio_Factory(Provider<CallsV2Runtime> runtimeProvider) {
    this.runtimeProvider = runtimeProvider;
  }

  @Override
  public CallFeedbackAudio get() {
    return newInstance(runtimeProvider.get());
  }

  public static CallFeedbackAudio_Factory create(Provider<CallsV2Runtime> runtimeProvider) {
    return new CallFeedbackAudio_Factory(runtimeProvider);
  }

  public static CallFeedbackAudio newInstance(CallsV2Runtime runtime) {
    return new CallFeedbackAudio(runtime);
  }
}
