/*
 * Builds CallsOnDemandSupport from a mix of eager and deferred dependencies. Context and
 * diagnostics are resolved at once on each get(). The foreground bridge, integration adapter and
 * feedback audio are wrapped with DoubleCheck.lazy, so each is created only when
 * CallsOnDemandSupport first reads it and is then reused by that instance.
 */
package com.evterio.comm.feature.call.integration;

import android.content.Context;

import com.evterio.comm.calls.integration.CallsV2ForegroundBridge;
import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.feature.call.feedback.CallFeedbackAudio;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallsOnDemandSupport_Factory implements Factory<CallsOnDemandSupport> {
  private final Provider<Context> contextProvider;

  private final Provider<CallsV2ForegroundBridge> bridgeProvider;

  private final Provider<CallsIntegrationAdapter> integrationProvider;

  private final Provider<CallFeedbackAudio> feedbackProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  public CallsOnDemandSupport_Factory(Provider<Context> contextProvider,
      Provider<CallsV2ForegroundBridge> bridgeProvider,
      Provider<CallsIntegrationAdapter> integrationProvider,
      Provider<CallFeedbackAudio> feedbackProvider, Provider<SafeDiagnostics> diagnosticsProvider) {
    this.contextProvider = contextProvider;
    this.bridgeProvider = bridgeProvider;
    this.integrationProvider = integrationProvider;
    this.feedbackProvider = feedbackProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public CallsOnDemandSupport get() {
    // Each get() makes new Lazy wrappers, so the cached value belongs to one CallsOnDemandSupport.
    // Two instances built here each resolve their own bridge unless the underlying provider is
    // scoped.
    return newInstance(contextProvider.get(), DoubleCheck.lazy(bridgeProvider), DoubleCheck.lazy(integrationProvider), DoubleCheck.lazy(feedbackProvider), diagnosticsProvider.get());
  }

  public static CallsOnDemandSupport_Factory create(Provider<Context> contextProvider,
      Provider<CallsV2ForegroundBridge> bridgeProvider,
      Provider<CallsIntegrationAdapter> integrationProvider,
      Provider<CallFeedbackAudio> feedbackProvider, Provider<SafeDiagnostics> diagnosticsProvider) {
    return new CallsOnDemandSupport_Factory(contextProvider, bridgeProvider, integrationProvider, feedbackProvider, diagnosticsProvider);
  }

  /**
   * Takes Lazy values so callers outside the graph can also defer those three dependencies.
   */
  public static CallsOnDemandSupport newInstance(Context context,
      Lazy<CallsV2ForegroundBridge> bridge, Lazy<CallsIntegrationAdapter> integration,
      Lazy<CallFeedbackAudio> feedback, SafeDiagnostics diagnostics) {
    return new CallsOnDemandSupport(context, bridge, integration, feedback, diagnostics);
  }
}
