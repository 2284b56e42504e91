/*
 * Builds token registrars from six dependencies: a Supabase client, the auth manager, the local
 * identity manager, diagnostics, push runtime state and an Android context. create and the
 * constructor only store providers. get fetches one value from each provider and passes them to
 * newInstance, which runs the registrar constructor. Every get builds a fresh registrar, while the
 * dependencies inside it may be shared, depending on how their providers are scoped.
 */
package com.evterio.comm.core.push;

import android.content.Context;

import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class CommsPushTokenRegistrar_Factory implements Factory<CommsPushTokenRegistrar> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<LocalIdentityManager> identityProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  private final Provider<PushRuntimeState> runtimeProvider;

  private final Provider<Context> contextProvider;

  /**
   * No provider is called here, so building the factory never triggers the network client or other
   * dependencies to be created.
   */
  public CommsPushTokenRegistrar_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> identityProvider,
      Provider<SafeDiagnostics> diagnosticsProvider, Provider<PushRuntimeState> runtimeProvider,
      Provider<Context> contextProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
    this.identityProvider = identityProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.runtimeProvider = runtimeProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public CommsPushTokenRegistrar get() {
    // Providers are called left to right in constructor-parameter order, so any side effect of
    // building a dependency happens in that order.
    return newInstance(clientProvider.get(), authProvider.get(), identityProvider.get(), diagnosticsProvider.get(), runtimeProvider.get(), contextProvider.get());
  }

  public static CommsPushTokenRegistrar_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> identityProvider,
      Provider<SafeDiagnostics> diagnosticsProvider, Provider<PushRuntimeState> runtimeProvider,
      Provider<Context> contextProvider) {
    return new CommsPushTokenRegistrar_Factory(clientProvider, authProvider, identityProvider, diagnosticsProvider, runtimeProvider, contextProvider);
  }

  /**
   * Lets a caller that already holds all six values build a registrar directly, without going
   * through providers.
   */
  public static CommsPushTokenRegistrar newInstance(SupabaseClient client,
      SupabaseAuthManager auth, LocalIdentityManager identity, SafeDiagnostics diagnostics,
      PushRuntimeState runtime, Context context) {
    return new CommsPushTokenRegistrar(client, auth, identity, diagnostics, runtime, context);
  }
}
