/*
 * Supplies PremiumHomeAppWidgetsViewModel instances to Dagger. The four providers given to the
 * constructor or create() are stored as final fields. Each get() takes one value from each
 * provider, in client, auth, identity, encryption order, and passes them to newInstance(), which
 * calls the view model's constructor. The factory keeps no other state, so each get() builds a new
 * view model. Whether the client or the managers are shared depends on how their providers are
 * scoped.
 */
package com.evterio.comm.feature.home;

import com.evterio.comm.core.security.DeviceEncryptionManager;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class PremiumHomeAppWidgetsViewModel_Factory implements Factory<PremiumHomeAppWidgetsViewModel> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<LocalIdentityManager> identityProvider;

  private final Provider<DeviceEncryptionManager> encryptionProvider;

  public PremiumHomeAppWidgetsViewModel_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> identityProvider,
      Provider<DeviceEncryptionManager> encryptionProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
    this.identityProvider = identityProvider;
    this.encryptionProvider = encryptionProvider;
  }

  @Override
  public PremiumHomeAppWidgetsViewModel get() {
    // Left-to-right evaluation means clientProvider is asked first; if it throws, the auth,
    // identity and encryption providers are never called and no view model is returned.
    return newInstance(clientProvider.get(), authProvider.get(), identityProvider.get(), encryptionProvider.get());
  }

  public static PremiumHomeAppWidgetsViewModel_Factory create(
      Provider<SupabaseClient> clientProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> identityProvider,
      Provider<DeviceEncryptionManager> encryptionProvider) {
    return new PremiumHomeAppWidgetsViewModel_Factory(clientProvider, authProvider, identityProvider, encryptionProvider);
  }

  /**
   * Argument order must match the PremiumHomeAppWidgetsViewModel constructor, with the Supabase
   * client first and the encryption manager last.
   */
  public static PremiumHomeAppWidgetsViewModel newInstance(SupabaseClient client,
      SupabaseAuthManager auth, LocalIdentityManager identity,
      DeviceEncryptionManager encryption) {
    return new PremiumHomeAppWidgetsViewModel(client, auth, identity, encryption);
  }
}
