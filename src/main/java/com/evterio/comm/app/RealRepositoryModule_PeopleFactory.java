/*
 * Supplies a PeopleRepository by fetching a ProdPeopleRepository from its provider and passing it
 * to RealRepositoryModule.INSTANCE.people. No value is kept between get calls.
 */
package com.evterio.comm.app;

import com.evterio.comm.data.repository.ProdPeopleRepository;
import com.evterio.comm.domain.repository.PeopleRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class RealRepositoryModule_PeopleFactory implements Factory<PeopleRepository> {
  private final Provider<ProdPeopleRepository> implProvider;

  public RealRepositoryModule_PeopleFactory(Provider<ProdPeopleRepository> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public PeopleRepository get() {
    return people(implProvider.get());
  }

  public static RealRepositoryModule_PeopleFactory create(
      Provider<ProdPeopleRepository> implProvider) {
    return new RealRepositoryModule_PeopleFactory(implProvider);
  }

  /**
   * Performs the module call for get. A null result from the module method triggers a
   * NullPointerException instead of being returned.
   */
  public static PeopleRepository people(ProdPeopleRepository impl) {
    return Preconditions.checkNotNullFromProvides(RealRepositoryModule.INSTANCE.people(impl));
  }
}
