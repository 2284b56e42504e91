/*
 * Builds SupabaseDeviceManagementRepository objects for Dagger from four providers: a Supabase
 * client, an auth manager, the local identity manager and the trusted-device DAO. The constructor
 * only stores the providers. get() reads one value from each provider and passes them to
 * newInstance, which calls the repository constructor. create() is the static way to build the
 * factory, and newInstance is for callers that already hold the four dependencies.
 */
package com.evterio.comm.data.repository;

import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.data.local.dao.TrustedDeviceDao;
import com.evterio.comm.data.remote.SupabaseAuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class SupabaseDeviceManagementRepository_Factory implements Factory<SupabaseDeviceManagementRepository> {
  private final Provider<SupabaseClient> clientProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<LocalIdentityManager> identityProvider;

  private final Provider<TrustedDeviceDao> daoProvider;

  public SupabaseDeviceManagementRepository_Factory(Provider<SupabaseClient> clientProvider,
      Provider<SupabaseAuthManager> authProvider, Provider<LocalIdentityManager> identityProvider,
      Provider<TrustedDeviceDao> daoProvider) {
    this.clientProvider = clientProvider;
    this.authProvider = authProvider;
    this.identityProvider = identityProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public SupabaseDeviceManagementRepository get() {
    // Each call asks every provider once, left to right, and then constructs a new repository.
    // Whether the client, auth manager, identity manager or DAO are shared between calls is
    // decided by the providers, not here.
    return newInstance(clientProvider.get(), authProvider.get(), identityProvider.get(), daoProvider.get());
  }

  public static SupabaseDeviceManagementRepository_Factory create(
      Provider<SupabaseClient> clientProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<LocalIdentityManager> identityProvider, Provider<TrustedDeviceDao> daoProvider) {
    return new SupabaseDeviceManagementRepository_Factory(clientProvider, authProvider, identityProvider, daoProvider);
  }

  public static SupabaseDeviceManagementRepository newInstance(SupabaseClient client,
      SupabaseAuthManager auth, LocalIdentityManager identity, TrustedDeviceDao dao) {
    return new SupabaseDeviceManagementRepository(client, auth, identity, dao);
  }
}
