/*
 * Builds AppUpdateManager objects for the dependency graph from six providers: an Android Context,
 * the Supabase client, the auth manager, the local identity manager, the external activity guard
 * and the diagnostics sink. create wraps the providers once. get resolves every provider and
 * passes the results to newInstance. newInstance is the one place that calls the constructor, so
 * code that already holds the concrete objects can call it directly and skip the providers.
 */
package com.evterio.comm.core.update;

import android.content.Context;

import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.security.ExternalActivityGuard;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class AppUpdateManager_Factory implements Factory<AppUpdateManager> {
  /**
   * Providers are kept unresolved; nothing is fetched when the factory is built, only when get
   * runs.
   */
  private final Provider<Context> contextProvider;

  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<LocalIdentityManager> localIdentityProvider;

  private final Provider<ExternalActivityGuard> externalActivityGuardProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  public AppUpdateManager_Factory(Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> localIdentityProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
    this.localIdentityProvider = localIdentityProvider;
    this.externalActivityGuardProvider = externalActivityGuardProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public AppUpdateManager get() {
    // Resolves all six providers on every call, in constructor order, so each call returns a new
    // AppUpdateManager; whether its dependencies are shared depends on how those providers are
    // scoped.
    return newInstance(contextProvider.get(), clientProvider.get(), authProvider.get(), localIdentityProvider.get(), externalActivityGuardProvider.get(), diagnosticsProvider.get());
  }

  public static AppUpdateManager_Factory create(Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> localIdentityProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    return new AppUpdateManager_Factory(contextProvider, clientProvider, authProvider, localIdentityProvider, externalActivityGuardProvider, diagnosticsProvider);
  }

  /**
   * Argument order must match the AppUpdateManager constructor; all six parameter types differ, so
   * a swap fails to compile rather than passing the wrong object.
   */
  public static AppUpdateManager newInstance(Context context, SupabaseClient client,
      SupabaseAuthManager auth, LocalIdentityManager localIdentity,
      ExternalActivityGuard externalActivityGuard, SafeDiagnostics diagnostics) {
    return new AppUpdateManager(context, client, auth, localIdentity, externalActivityGuard, diagnostics);
  }
}
