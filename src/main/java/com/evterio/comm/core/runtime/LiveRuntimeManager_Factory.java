/*
 * Supplies LiveRuntimeManager instances through Dagger from four providers: a Context, a Supabase
 * client, the auth manager and diagnostics. get resolves each provider when called and passes the
 * values to newInstance, which calls the manager's constructor. create and newInstance are static
 * routes to the constructor and the instance.
 */
package com.evterio.comm.core.runtime;

import android.content.Context;

import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class LiveRuntimeManager_Factory implements Factory<LiveRuntimeManager> {
  private final Provider<Context> contextProvider;

  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  public LiveRuntimeManager_Factory(Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public LiveRuntimeManager get() {
    // Each call resolves all four providers and builds a new manager. A single shared manager is
    // obtained only through scoping applied outside this class.
    return newInstance(contextProvider.get(), clientProvider.get(), authProvider.get(), diagnosticsProvider.get());
  }

  public static LiveRuntimeManager_Factory create(Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    return new LiveRuntimeManager_Factory(contextProvider, clientProvider, authProvider, diagnosticsProvider);
  }

  public static LiveRuntimeManager newInstance(Context context, SupabaseClient client,
      SupabaseAuthManager auth, SafeDiagnostics diagnostics) {
    return new LiveRuntimeManager(context, client, auth, diagnostics);
  }
}
