/*
 * Wraps a single ProdMessageRepository provider so Dagger can build
 * VisibilityAwareMessageRepository objects. get() reads the delegate from the provider and passes
 * it to newInstance, which hands it to the wrapper's constructor. create() builds the factory from
 * the provider.
 */
package com.evterio.comm.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VisibilityAwareMessageRepository_Factory implements Factory<VisibilityAwareMessageRepository> {
  private final Provider<ProdMessageRepository> delegateProvider;

  public VisibilityAwareMessageRepository_Factory(
      Provider<ProdMessageRepository> delegateProvider) {
    this.delegateProvider = delegateProvider;
  }

  @Override
  public VisibilityAwareMessageRepository get() {
    // Each call asks the provider for a delegate and builds a new wrapper around it. Whether
    // wrappers share one delegate depends on how ProdMessageRepository is provided.
    return newInstance(delegateProvider.get());
  }

  public static VisibilityAwareMessageRepository_Factory create(
      Provider<ProdMessageRepository> delegateProvider) {
    return new VisibilityAwareMessageRepository_Factory(delegateProvider);
  }

  public static VisibilityAwareMessageRepository newInstance(ProdMessageRepository delegate) {
    return new VisibilityAwareMessageRepository(delegate);
  }
}
