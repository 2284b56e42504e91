/*
 * Builds IdentityViewModel instances for Dagger from ten providers stored at construction time.
 * Each get() pulls one value from every provider, in field order, and passes them to
 * newInstance(), which calls the IdentityViewModel constructor directly. No other state is kept,
 * so whether the stores, data sources and clients are shared between view models depends on each
 * provider's scope. create() is a static alias for the constructor. newInstance() can take ready
 * objects when no providers are at hand.
 */
package com.evterio.comm.feature.home;

import com.evterio.comm.core.pairing.PairingPayloadCodec;
import com.evterio.comm.core.profile.ProfilePhotoStore;
import com.evterio.comm.core.security.ExternalActivityGuard;
import com.evterio.comm.core.security.LocalIdentityManager;
import com.evterio.comm.core.security.SecurePasscodeStore;
import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.domain.repository.CallRemoteDataSource;
import com.evterio.comm.domain.repository.IdentityPairingRemoteDataSource;
import com.evterio.comm.domain.repository.RemoteMessagingRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

/**
 * Each get() produces a separate IdentityViewModel; the factory never caches one.
 */
public final class IdentityViewModel_Factory implements Factory<IdentityViewModel> {
  private final Provider<LocalIdentityManager> managerProvider;

  private final Provider<PairingPayloadCodec> codecProvider;

  private final Provider<IdentityPairingRemoteDataSource> identityRemoteProvider;

  private final Provider<RemoteMessagingRepository> backendProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<SupabaseClient> clientProvider;

  private final Provider<ProfilePhotoStore> profilePhotoProvider;

  private final Provider<ExternalActivityGuard> externalActivityGuardProvider;

  private final Provider<CallRemoteDataSource> callsProvider;

  private final Provider<SecurePasscodeStore> passcodeStoreProvider;

  /**
   * Providers are stored as given; none is queried until get() runs, so creating the factory
   * builds no identity, auth or call objects.
   */
  public IdentityViewModel_Factory(Provider<LocalIdentityManager> managerProvider,
      Provider<PairingPayloadCodec> codecProvider,
      Provider<IdentityPairingRemoteDataSource> identityRemoteProvider,
      Provider<RemoteMessagingRepository> backendProvider,
      Provider<SupabaseAuthManager> authProvider, Provider<SupabaseClient> clientProvider,
      Provider<ProfilePhotoStore> profilePhotoProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<CallRemoteDataSource> callsProvider,
      Provider<SecurePasscodeStore> passcodeStoreProvider) {
    this.managerProvider = managerProvider;
    this.codecProvider = codecProvider;
    this.identityRemoteProvider = identityRemoteProvider;
    this.backendProvider = backendProvider;
    this.authProvider = authProvider;
    this.clientProvider = clientProvider;
    this.profilePhotoProvider = profilePhotoProvider;
    this.externalActivityGuardProvider = externalActivityGuardProvider;
    this.callsProvider = callsProvider;
    this.passcodeStoreProvider = passcodeStoreProvider;
  }

  @Override
  public IdentityViewModel get() {
    // Arguments are evaluated left to right, so the manager provider is asked first and the
    // passcode store provider last. For example, an exception from authProvider stops the call
    // before clientProvider and the four later providers run.
    return newInstance(managerProvider.get(), codecProvider.get(), identityRemoteProvider.get(), backendProvider.get(), authProvider.get(), clientProvider.get(), profilePhotoProvider.get(), externalActivityGuardProvider.get(), callsProvider.get(), passcodeStoreProvider.get());
  }

  /**
   * Static equivalent of the constructor, taking the same ten providers in the same order.
   */
  public static IdentityViewModel_Factory create(Provider<LocalIdentityManager> managerProvider,
      Provider<PairingPayloadCodec> codecProvider,
      Provider<IdentityPairingRemoteDataSource> identityRemoteProvider,
      Provider<RemoteMessagingRepository> backendProvider,
      Provider<SupabaseAuthManager> authProvider, Provider<SupabaseClient> clientProvider,
      Provider<ProfilePhotoStore> profilePhotoProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider,
      Provider<CallRemoteDataSource> callsProvider,
      Provider<SecurePasscodeStore> passcodeStoreProvider) {
    return new IdentityViewModel_Factory(managerProvider, codecProvider, identityRemoteProvider, backendProvider, authProvider, clientProvider, profilePhotoProvider, externalActivityGuardProvider, callsProvider, passcodeStoreProvider);
  }

  /**
   * Parameter order is the order the IdentityViewModel constructor expects, from the identity
   * manager through the pairing codec and remote sources to the passcode store.
   */
  public static IdentityViewModel newInstance(LocalIdentityManager manager, PairingPayloadCodec codec,
      IdentityPairingRemoteDataSource identityRemote, RemoteMessagingRepository backend,
      SupabaseAuthManager auth, SupabaseClient client, ProfilePhotoStore profilePhoto,
      ExternalActivityGuard externalActivityGuard, CallRemoteDataSource calls,
      SecurePasscodeStore passcodeStore) {
    return new IdentityViewModel(manager, codec, identityRemote, backend, auth, client, profilePhoto, externalActivityGuard, calls, passcodeStore);
  }
}
