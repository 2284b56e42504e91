/*
 * Supplies SettingsRepository by pulling a DataStoreSettingsRepository from the injected provider
 * and passing it through DependencyModule.INSTANCE.settings. get() asks the provider again on
 * every call, while the static settings method serves callers that already hold the
 * implementation.
 */
package com.evterio.comm.app;

import com.evterio.comm.core.settings.DataStoreSettingsRepository;
import com.evterio.comm.domain.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DependencyModule_SettingsFactory implements Factory<SettingsRepository> {
  private final Provider<DataStoreSettingsRepository> implProvider;

  public DependencyModule_SettingsFactory(
      Provider<DataStoreSettingsRepository> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public SettingsRepository get() {
    return settings(implProvider.get());
  }

  public static DependencyModule_SettingsFactory create(
      Provider<DataStoreSettingsRepository> implProvider) {
    return new DependencyModule_SettingsFactory(implProvider);
  }

  public static SettingsRepository settings(DataStoreSettingsRepository impl) {
    // A null from the module method fails here with a NullPointerException rather than spreading.
    return Preconditions.checkNotNullFromProvides(DependencyModule.INSTANCE.settings(impl));
  }
}
