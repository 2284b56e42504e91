/*
 * Builds CallsV2ForegroundBridge instances for Dagger from three providers: a CallsV2Runtime, an
 * ExternalActivityGuard and a SafeDiagnostics. The create method wraps the providers in a factory.
 * get resolves all three providers on every call, and newInstance passes the values straight to
 * the bridge constructor. Whether any of them is shared therefore depends only on what each
 * provider returns.
 */
package com.evterio.comm.calls.integration;

import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.security.ExternalActivityGuard;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CallsV2ForegroundBridge_Factory implements Factory<CallsV2ForegroundBridge> {
  private final Provider<CallsV2Runtime> runtimeProvider;

  private final Provider<ExternalActivityGuard> externalActivityGuardProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  public CallsV2ForegroundBridge_Factory(Provider<CallsV2Runtime> runtimeProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    this.runtimeProvider = runtimeProvider;
    this.externalActivityGuardProvider = externalActivityGuardProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public CallsV2ForegroundBridge get() {
    // The providers are resolved in constructor-argument order: runtime, then guard, then
    // diagnostics. A new bridge is built on each get call, and none is cached here.
    return newInstance(runtimeProvider.get(), externalActivityGuardProvider.get(), diagnosticsProvider.get());
  }

  public static CallsV2ForegroundBridge_Factory create(Provider<CallsV2Runtime> runtimeProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    return new CallsV2ForegroundBridge_Factory(runtimeProvider, externalActivityGuardProvider, diagnosticsProvider);
  }

  public static CallsV2ForegroundBridge newInstance(CallsV2Runtime runtime,
      ExternalActivityGuard externalActivityGuard, SafeDiagnostics diagnostics) {
    return new CallsV2ForegroundBridge(runtime, externalActivityGuard, diagnostics);
  }
}
