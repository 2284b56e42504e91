/*
 * Builds PhoneContactsViewModel instances for Dagger from three providers: an Android Context, a
 * Supabase client and the identity pairing data source. The constructor and create only store the
 * providers; get resolves all three on every call and hands them to newInstance, which calls the
 * constructor in the same order.
 */
package com.evterio.comm.feature.people;

import android.content.Context;

import com.evterio.comm.domain.repository.IdentityPairingRemoteDataSource;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

public final class PhoneContactsViewModel_Factory implements Factory<PhoneContactsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SupabaseClient> clientProvider;

  private final Provider<IdentityPairingRemoteDataSource> pairingProvider;

  public PhoneContactsViewModel_Factory(Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider,
      Provider<IdentityPairingRemoteDataSource> pairingProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.pairingProvider = pairingProvider;
  }

  @Override
  public PhoneContactsViewModel get() {
    // A new view model is made per call; its dependencies are shared between view models only if
    // their own providers return the same object.
    return newInstance(contextProvider.get(), clientProvider.get(), pairingProvider.get());
  }

  public static PhoneContactsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SupabaseClient> clientProvider,
      Provider<IdentityPairingRemoteDataSource> pairingProvider) {
    return new PhoneContactsViewModel_Factory(contextProvider, clientProvider, pairingProvider);
  }

  public static PhoneContactsViewModel newInstance(Context context, SupabaseClient client,
      IdentityPairingRemoteDataSource pairing) {
    return new PhoneContactsViewModel(context, client, pairing);
  }
}
