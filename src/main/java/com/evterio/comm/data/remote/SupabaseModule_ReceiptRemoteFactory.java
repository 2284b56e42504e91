/*
 * Supplies the ReceiptRemoteDataSource binding: the stored provider yields
 * SupabaseReceiptRemoteDataSource, and the static receiptRemote passes it through the module
 * object and throws on null.
 */
package com.evterio.comm.data.remote;

import com.evterio.comm.domain.repository.ReceiptRemoteDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Provides SupabaseReceiptRemoteDataSource as a ReceiptRemoteDataSource by routing it through
 * SupabaseModule.receiptRemote.
 */
public final class SupabaseModule_ReceiptRemoteFactory implements Factory<ReceiptRemoteDataSource> {
  private final Provider<SupabaseReceiptRemoteDataSource> implProvider;

  public SupabaseModule_ReceiptRemoteFactory(
      Provider<SupabaseReceiptRemoteDataSource> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public ReceiptRemoteDataSource get() {
    return receiptRemote(implProvider.get());
  }

  public static SupabaseModule_ReceiptRemoteFactory create(
      Provider<SupabaseReceiptRemoteDataSource> implProvider) {
    // Wraps the provider as given; nothing is resolved until get().
    return new SupabaseModule_ReceiptRemoteFactory(implProvider);
  }

  public static ReceiptRemoteDataSource receiptRemote(SupabaseReceiptRemoteDataSource impl) {
    // Callable directly with an implementation already obtained; same module call and null check
    // as get().
    return Preconditions.checkNotNullFromProvides(SupabaseModule.INSTANCE.receiptRemote(impl));
  }
}
