/*
 * Fills the four dependency fields of a CommsContinuityService that has already been constructed.
 * The constructor or create stores four providers, and injectMembers pulls one value from each and
 * hands it to the matching static inject method. Each of those methods assigns one field directly.
 * Because they write the fields by name, those fields in CommsContinuityService must stay
 * non-private and keep these names and types.
 */
package com.evterio.comm.core.continuity;

import com.evterio.comm.core.diagnostics.SafeDiagnostics;
import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.data.repository.SupabaseBootstrapper;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CommsContinuityService_MembersInjector implements MembersInjector<CommsContinuityService> {
  // Providers are held rather than values, so nothing is resolved until injectMembers runs, and
  // every call asks each provider again.
  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<SupabaseBootstrapper> bootstrapperProvider;

  private final Provider<CommsDeliveryCapabilityRegistrar> capabilitiesProvider;

  private final Provider<SafeDiagnostics> diagnosticsProvider;

  public CommsContinuityService_MembersInjector(Provider<SupabaseAuthManager> authProvider,
      Provider<SupabaseBootstrapper> bootstrapperProvider,
      Provider<CommsDeliveryCapabilityRegistrar> capabilitiesProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    this.authProvider = authProvider;
    this.bootstrapperProvider = bootstrapperProvider;
    this.capabilitiesProvider = capabilitiesProvider;
    this.diagnosticsProvider = diagnosticsProvider;
  }

  public static MembersInjector<CommsContinuityService> create(
      Provider<SupabaseAuthManager> authProvider,
      Provider<SupabaseBootstrapper> bootstrapperProvider,
      Provider<CommsDeliveryCapabilityRegistrar> capabilitiesProvider,
      Provider<SafeDiagnostics> diagnosticsProvider) {
    return new CommsContinuityService_MembersInjector(authProvider, bootstrapperProvider, capabilitiesProvider, diagnosticsProvider);
  }

  @Override
  public void injectMembers(CommsContinuityService instance) {
    // Fields are set in the order auth, bootstrapper, capabilities, diagnostics. If a provider's
    // get throws, the fields already assigned stay set and the later ones keep their previous
    // values. A null instance fails with a NullPointerException at the first assignment, after the
    // auth provider has already been queried.
    injectAuth(instance, authProvider.get());
    injectBootstrapper(instance, bootstrapperProvider.get());
    injectCapabilities(instance, capabilitiesProvider.get());
    injectDiagnostics(instance, diagnosticsProvider.get());
  }

  // Static, so a caller can set this one field without a MembersInjector; there is no null check,
  // so a null auth is stored as is.
  public static void injectAuth(CommsContinuityService instance, SupabaseAuthManager auth) {
    instance.auth = auth;
  }

  public static void injectBootstrapper(CommsContinuityService instance,
      SupabaseBootstrapper bootstrapper) {
    instance.bootstrapper = bootstrapper;
  }

  public static void injectCapabilities(CommsContinuityService instance,
      CommsDeliveryCapabilityRegistrar capabilities) {
    instance.capabilities = capabilities;
  }

  public static void injectDiagnostics(CommsContinuityService instance,
      SafeDiagnostics diagnostics) {
    instance.diagnostics = diagnostics;
  }
}
