/*
 * Builds CallsIntegrationAdapter objects from the call runtime, call history and diagnostics
 * providers. Every get() resolves all three providers and hands them to newInstance in runtime,
 * history, diagnostics order, returning a newly constructed adapter each time.
 */
package com.evterio.comm.feature.call.integration;

import com.evterio.comm.calls.integration.CallsV2Runtime;
import com.evterio.comm.core.callhistory.CallHistoryRepository;
import com.evterio.comm.core.diagnostics.SafeDiagnostics;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallsIntegrationAdapter_Factory implements Factory<CallsIntegrationAdapter> {
  private final Provider<CallsV2Runtime> runtimeProvider;

  private final Provider<CallHistoryRepository> historyProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  /**
   * Only stores the providers; nothing is resolved until get() is called.
   */
  public CallsIntegrationAdapter_Factory(Provider<CallsV2Runtime> runtimeProvider,
      Provider<CallHistoryRepository> historyProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    this.runtimeProvider = runtimeProvider;
    this.historyProvider = historyProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public CallsIntegrationAdapter get() {
    // Arguments are evaluated left to right, so if the history provider throws, the diagnostics
    // provider is never asked and no adapter exists.
    return newInstance(runtimeProvider.get(), historyProvider.get(), diagnosticsProvider.get());
  }

  public static CallsIntegrationAdapter_Factory create(Provider<CallsV2Runtime> runtimeProvider,
      Provider<CallHistoryRepository> historyProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    return new CallsIntegrationAdapter_Factory(runtimeProvider, historyProvider, diagnosticsProvider);
  }

  public static CallsIntegrationAdapter newInstance(CallsV2Runtime runtime,
      CallHistoryRepository history, SafeDiagnostics diagnostics) {
    return new CallsIntegrationAdapter(runtime, history, diagnostics);
  }
}
