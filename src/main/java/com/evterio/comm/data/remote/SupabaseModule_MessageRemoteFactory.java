/*
 * Bridges the concrete SupabaseMessageRemoteDataSource to MessageRemoteDataSource: get() resolves
 * it from the provider and passes it to the module object's messageRemote, whose return value is
 * null-checked.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.domain.repository.MessageRemoteDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Provides SupabaseMessageRemoteDataSource as a MessageRemoteDataSource by routing it through
 * SupabaseModule.messageRemote.
 */
public final class SupabaseModule_MessageRemoteFactory implements Factory<MessageRemoteDataSource> {
  private final Provider<SupabaseMessageRemoteDataSource> implProvider;

  public SupabaseModule_MessageRemoteFactory(
      Provider<SupabaseMessageRemoteDataSource> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public MessageRemoteDataSource get() {
    // The provider is consulted on every get(); this factory itself keeps no instance.
    return messageRemote(implProvider.get());
  }

  public static SupabaseModule_MessageRemoteFactory create(
      Provider<SupabaseMessageRemoteDataSource> implProvider) {
    return new SupabaseModule_MessageRemoteFactory(implProvider);
  }

  public static MessageRemoteDataSource messageRemote(SupabaseMessageRemoteDataSource impl) {
    // A null from the module method raises an exception here, so injection never receives null.
    return Preconditions.checkNotNullFromProvides(SupabaseModule.INSTANCE.messageRemote(impl));
  }
}
