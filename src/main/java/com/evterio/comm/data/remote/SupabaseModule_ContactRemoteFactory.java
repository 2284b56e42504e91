/*
 * Supplies ContactRemoteDataSource by resolving the Supabase implementation from its provider and
 * passing it through the module object's contactRemote, with a null check on what comes back.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.domain.repository.ContactRemoteDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Provides SupabaseContactRemoteDataSource as a ContactRemoteDataSource by routing it through
 * SupabaseModule.contactRemote.
 */
public final class SupabaseModule_ContactRemoteFactory implements Factory<ContactRemoteDataSource> {
  private final Provider<SupabaseContactRemoteDataSource> implProvider;

  public SupabaseModule_ContactRemoteFactory(
      Provider<SupabaseContactRemoteDataSource> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public ContactRemoteDataSource get() {
    return contactRemote(implProvider.get());
  }

  /**
   * create wraps a provider without resolving it; nothing is obtained until get().
   */
  public static SupabaseModule_ContactRemoteFactory create(
      Provider<SupabaseContactRemoteDataSource> implProvider) {
    return new SupabaseModule_ContactRemoteFactory(implProvider);
  }

  /**
   * Usable without a provider when an implementation is already at hand; it applies the same
   * module call and null check as get().
   */
  public static ContactRemoteDataSource contactRemote(SupabaseContactRemoteDataSource impl) {
    return Preconditions.checkNotNullFromProvides(SupabaseModule.INSTANCE.contactRemote(impl));
  }
}
