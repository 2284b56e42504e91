/*
 * Supplies SupabaseAuthManager objects from four providers: the Supabase client, a
 * SupabaseConfigurationValidator, an Android Context and the diagnostics sink. create captures the
 * providers, get resolves them in constructor order and passes them to newInstance, which is the
 * only constructor call. Several other factories here take a SupabaseAuthManager provider, so this
 * type is a shared dependency of the remote layer.
 */
package com.evterio.comm.data.remote;

import android.content.Context;

import com.evterio.comm.core.diagnostics.SafeDiagnostics;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class SupabaseAuthManager_Factory implements Factory<SupabaseAuthManager> {
  private final Provider<SupabaseClient> clientProvider;

  /**
   * Validator objects come from a provider too, so the auth manager gets whatever instance that
   * binding yields.
   */
  private final Provider<SupabaseConfigurationValidator> validatorProvider;

  private final Provider<Context> contextProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  public SupabaseAuthManager_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseConfigurationValidator> validatorProvider,
      Provider<Context> contextProvider, Provider<SafeDiagnostics> diagnosticsProvider) {
    this.clientProvider = clientProvider;
    this.validatorProvider = validatorProvider;
    this.contextProvider = contextProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public SupabaseAuthManager get() {
    // All four providers are resolved on every call, so each call builds a new
    // SupabaseAuthManager.
    return newInstance(clientProvider.get(), validatorProvider.get(), contextProvider.get(), diagnosticsProvider.get());
  }

  public static SupabaseAuthManager_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseConfigurationValidator> validatorProvider,
      Provider<Context> contextProvider, Provider<SafeDiagnostics> diagnosticsProvider) {
    return new SupabaseAuthManager_Factory(clientProvider, validatorProvider, contextProvider, diagnosticsProvider);
  }

  /**
   * Parameter order follows the constructor: client, validator, context, diagnostics.
   */
  public static SupabaseAuthManager newInstance(SupabaseClient client,
      SupabaseConfigurationValidator validator, Context context, SafeDiagnostics diagnostics) {
    return new SupabaseAuthManager(client, validator, context, diagnostics);
  }
}
