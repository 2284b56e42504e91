/*
 * Builds CommsDeliveryCapabilityRegistrar instances for Dagger from four providers: a
 * SupabaseClient, the SupabaseAuthManager, a LocalIdentityManager and SafeDiagnostics. create only
 * wraps the providers without resolving them. get resolves each one and passes the results to
 * newInstance, which calls the registrar's constructor.
 */
package com.evterio.comm.core.continuity;

import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class CommsDeliveryCapabilityRegistrar_Factory implements Factory<CommsDeliveryCapabilityRegistrar> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<LocalIdentityManager> identityProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  public CommsDeliveryCapabilityRegistrar_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider, Provider<LocalIdentityManager> identityProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
    this.identityProvider = identityProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  @Override
  public CommsDeliveryCapabilityRegistrar get() {
    // Each call queries all four providers in constructor order (client, auth, identity,
    // diagnostics) and then constructs a new registrar, so this factory by itself never returns
    // the same registrar twice.
    return newInstance(clientProvider.get(), authProvider.get(), identityProvider.get(), diagnosticsProvider.get());
  }

  public static CommsDeliveryCapabilityRegistrar_Factory create(
      Provider<SupabaseClient> clientProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> identityProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    return new CommsDeliveryCapabilityRegistrar_Factory(clientProvider, authProvider, identityProvider, diagnosticsProvider);
  }

  // The argument order must match the registrar constructor's parameters, so a change to that
  // constructor needs this method, get and create changed together.
  public static CommsDeliveryCapabilityRegistrar newInstance(SupabaseClient client,
      SupabaseAuthManager auth, LocalIdentityManager identity, SafeDiagnostics diagnostics) {
    return new CommsDeliveryCapabilityRegistrar(client, auth, identity, diagnostics);
  }
}
