/*
 * Builds push receipt acknowledgers from five dependencies: a Supabase client, the auth manager,
 * the local identity manager, diagnostics and an Android context. create and the constructor only
 * keep the providers. get pulls one value from each provider and passes them to newInstance, which
 * runs the acknowledger constructor, so each get yields a new acknowledger.
 */
package com.evterio.comm.core.push;

import android.content.Context;

import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class PushReceiptAcknowledger_Factory implements Factory<PushReceiptAcknowledger> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<LocalIdentityManager> identityProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  private final Provider<Context> contextProvider;

  /**
   * No provider is invoked here, so constructing the factory has no side effects on the client or
   * identity objects.
   */
  public PushReceiptAcknowledger_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> identityProvider,
      Provider<SafeDiagnostics> diagnosticsProvider, Provider<Context> contextProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
    this.identityProvider = identityProvider;
    this.diagnosticsProvider = diagnosticsProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PushReceiptAcknowledger get() {
    // Providers are called in constructor-parameter order on every get, so repeated calls may or
    // may not share dependencies, depending on provider scope.
    return newInstance(clientProvider.get(), authProvider.get(), identityProvider.get(), diagnosticsProvider.get(), contextProvider.get());
  }

  public static PushReceiptAcknowledger_Factory create(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> identityProvider,
      Provider<SafeDiagnostics> diagnosticsProvider, Provider<Context> contextProvider) {
    return new PushReceiptAcknowledger_Factory(clientProvider, authProvider, identityProvider, diagnosticsProvider, contextProvider);
  }

  /**
   * Builds an acknowledger from values already in hand, bypassing the providers; the argument
   * order mirrors the constructor.
   */
  public static PushReceiptAcknowledger newInstance(SupabaseClient client,
      SupabaseAuthManager auth, LocalIdentityManager identity, SafeDiagnostics diagnostics,
      Context context) {
    return new PushReceiptAcknowledger(client, auth, identity, diagnostics, context);
  }
}
