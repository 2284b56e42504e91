/*
 * Sets the runtime and diagnostics fields on an ActiveCallMicrophoneService after it is created,
 * because Android instantiates services itself. injectMembers resolves one CallsV2Runtime and one
 * SafeDiagnostics from the stored providers and hands each to its static setter. Each setter
 * writes the field directly, so those fields must be visible from this package.
 */
package com.evterio.comm.core.callwake;

import com.evterio.comm.calls.integration.CallsV2Runtime;
import com.evterio.comm.core.diagnostics.SafeDiagnostics;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ActiveCallMicrophoneService_MembersInjector implements MembersInjector<ActiveCallMicrophoneService> {
  private final Provider<CallsV2Runtime> runtimeProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  public ActiveCallMicrophoneService_MembersInjector(Provider<CallsV2Runtime> runtimeProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    this.runtimeProvider = runtimeProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  public static MembersInjector<ActiveCallMicrophoneService> create(
      Provider<CallsV2Runtime> runtimeProvider, Provider<SafeDiagnostics> diagnosticsProvider) {
    return new ActiveCallMicrophoneService_MembersInjector(runtimeProvider, diagnosticsProvider);
  }

  @Override
  public void injectMembers(ActiveCallMicrophoneService instance) {
    // Both providers are resolved on every injectMembers call. Injecting the same service twice
    // therefore replaces both fields with whatever the providers return at that time.
    injectRuntime(instance, runtimeProvider.get());
    injectDiagnostics(instance, diagnosticsProvider.get());
  }

  public static void injectRuntime(ActiveCallMicrophoneService instance, CallsV2Runtime runtime) {
    instance.runtime = runtime;
  }

  public static void injectDiagnostics(ActiveCallMicrophoneService instance,
      SafeDiagnostics diagnostics) {
    instance.diagnostics = diagnostics;
  }
}
