/*
 * Builds IncomingCallWakeCoordinator instances for Dagger from an Android Context and a
 * SafeDiagnostics. get resolves both providers and passes the values to newInstance, which calls
 * the coordinator constructor. create wraps the two providers in a new factory.
 */
package com.evterio.comm.core.callwake;

import android.content.Context;

import com.evterio.comm.core.diagnostics.SafeDiagnostics;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class IncomingCallWakeCoordinator_Factory implements Factory<IncomingCallWakeCoordinator> {
  private final Provider<Context> contextProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  public IncomingCallWakeCoordinator_Factory(Provider<Context> contextProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    this.contextProvider = contextProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public IncomingCallWakeCoordinator get() {
    // A new coordinator is constructed on every get call, and the factory keeps no reference to
    // the objects it returns.
    return newInstance(contextProvider.get(), diagnosticsProvider.get());
  }

  public static IncomingCallWakeCoordinator_Factory create(Provider<Context> contextProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    return new IncomingCallWakeCoordinator_Factory(contextProvider, diagnosticsProvider);
  }

  public static IncomingCallWakeCoordinator newInstance(Context context,
      SafeDiagnostics diagnostics) {
    return new IncomingCallWakeCoordinator(context, diagnostics);
  }
}
