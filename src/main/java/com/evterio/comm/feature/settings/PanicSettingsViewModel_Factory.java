/*
 * Builds PanicSettingsViewModel from a people repository and a Context. create keeps a provider
 * for each, and every get call reads both providers and passes their values to newInstance, which
 * calls the constructor, so the factory keeps no view model of its own.
 */
package com.evterio.comm.feature.settings;

import android.content.Context;

import com.evterio.comm.domain.repository.PeopleRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PanicSettingsViewModel_Factory implements Factory<PanicSettingsViewModel> {
  private final Provider<PeopleRepository> peopleProvider;

  private final Provider<Context> contextProvider;

  public PanicSettingsViewModel_Factory(Provider<PeopleRepository> peopleProvider,
      Provider<Context> contextProvider) {
    this.peopleProvider = peopleProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PanicSettingsViewModel get() {
    // The people repository is read before the Context, matching the constructor's parameter
    // order.
    return newInstance(peopleProvider.get(), contextProvider.get());
  }

  public static PanicSettingsViewModel_Factory create(Provider<PeopleRepository> peopleProvider,
      Provider<Context> contextProvider) {
    return new PanicSettingsViewModel_Factory(peopleProvider, contextProvider);
  }

  /**
   * Direct construction for callers that hold both the repository and the Context.
   */
  public static PanicSettingsViewModel newInstance(PeopleRepository people, Context context) {
    return new PanicSettingsViewModel(people, context);
  }
}
