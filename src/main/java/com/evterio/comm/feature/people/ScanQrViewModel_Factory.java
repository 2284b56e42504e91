/*
 * Builds ScanQrViewModel instances for Dagger from four providers: the people repository, the
 * pairing payload codec, the Supabase auth manager and the external activity guard. The
 * constructor and create only keep the providers, so no dependency is built until get runs. get
 * resolves each provider once per call, in parameter order, and passes the values to newInstance,
 * the only place in this class that calls the ScanQrViewModel constructor.
 */
package com.evterio.comm.feature.people;

import com.evterio.comm.core.pairing.PairingPayloadCodec;
import com.evterio.comm.core.security.ExternalActivityGuard;
import com.evterio.comm.data.remote.SupabaseAuthManager;
import com.evterio.comm.domain.repository.PeopleRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ScanQrViewModel_Factory implements Factory<ScanQrViewModel> {
  private final Provider<PeopleRepository> peopleProvider;

  private final Provider<PairingPayloadCodec> codecProvider;

  private final Provider<SupabaseAuthManager> authProvider;

  private final Provider<ExternalActivityGuard> externalActivityGuardProvider;

  public ScanQrViewModel_Factory(Provider<PeopleRepository> peopleProvider,
      Provider<PairingPayloadCodec> codecProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider) {
    this.peopleProvider = peopleProvider;
    this.codecProvider = codecProvider;
    this.authProvider = authProvider;
    this.externalActivityGuardProvider = externalActivityGuardProvider;
  }

  @Override
  public ScanQrViewModel get() {
    // If a provider throws, those after it are not called and no view model is created.
    return newInstance(peopleProvider.get(), codecProvider.get(), authProvider.get(), externalActivityGuardProvider.get());
  }

  public static ScanQrViewModel_Factory create(Provider<PeopleRepository> peopleProvider,
      Provider<PairingPayloadCodec> codecProvider, Provider<SupabaseAuthManager> authProvider,
      Provider<ExternalActivityGuard> externalActivityGuardProvider) {
    return new ScanQrViewModel_Factory(peopleProvider, codecProvider, authProvider, externalActivityGuardProvider);
  }

  /**
   * Takes ready dependencies instead of providers; the order people, codec, auth, guard must match
   * the ScanQrViewModel constructor.
   */
  public static ScanQrViewModel newInstance(PeopleRepository people, PairingPayloadCodec codec,
      SupabaseAuthManager auth, ExternalActivityGuard externalActivityGuard) {
    return new ScanQrViewModel(people, codec, auth, externalActivityGuard);
  }
}
